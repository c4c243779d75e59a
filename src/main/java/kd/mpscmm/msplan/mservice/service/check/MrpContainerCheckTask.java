/*
 * Runs a scheduled check that the MRP service containers are alive, optionally checks their JVM
 * old-generation memory and optionally asks the monitoring center to restart them. execute loads
 * an enabled, audited configuration row by number. Under a distributed lock, it sends a growing
 * number of BatchTask shards on each retry and collects the distinct instance ids that answer
 * through Redis. It then compares that count with the configured container count, optionally reads
 * recent metrics from Elasticsearch, and posts a rolling-restart request when a check failed. Each
 * run writes one detail row, prunes old rows, and throws a KDException when any step failed so the
 * scheduler marks the job as failed.
 */
package kd.mpscmm.msplan.mservice.service.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.MserviceInfo;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**MRP 容器检查定时任务
 * 
 */
public class MrpContainerCheckTask extends AbstractTask {
	
	protected static final Log log = LogFactory.getLog(MrpContainerCheckTask.class);
	
	/**
	 * Entity whose rows hold the check settings read by getSelectProperties; every KEY_ constant
	 * below is a field of it.
	 */
	private static final String ENTITY_CONTAINERCHECKCONF = "msplan_containercheckconf";//MRP容器检查配置实体标识
	//字段标记
	private static final String KEY_ID = "id";//主键
	private static final String KEY_NUMBER = "number";//编码
	private static final String KEY_CONTAINERCOUNT = "containercount";//容器数量
	private static final String KEY_TASKCOUNT = "taskcount";//分布式计算任务分片数
	private static final String KEY_RETRYCOUNT = "retrycount";//检查容器重试次数
	private static final String KEY_SAVEENTRYDAY = "saveentryday";//保留明细天数
	private static final String KEY_ISFULLGC = "isfullgc";//是否Full GC
	private static final String KEY_MQQUEUE = "mqqueue";//调度队列
	private static final String KEY_ISRESTART = "isrestart";//是否容器重启
	private static final String KEY_RESTARTTYPE = "restarttype";//重启类型
	private static final String KEY_CUSTOMWAITTIME = "customwaittime";//自定义参数
	private static final String KEY_PARALLELTYPE = "paralleltype";//并发重启个数类型
	
	private static final String KEY_MONITORUSERNUMBER = "monitorusernumber";//MC重启用户名
	private static final String KEY_MONITORUSERPS = "monitoruserps";//MC重启密码
	private static final String KEY_MONITORURL = "monitorurl";//MC重启地址
	
	private static final String KEY_ISHEALTHCHECK = "ishealthcheck";//是否JVM健康度检查
	private static final String KEY_HEALTHPROXY = "healthproxy";//健康度阀值
	
	/**
	 * Error code attached to every KDException this task throws.
	 */
	private static final String KEY_ERRORCODE = "checkParam";//异常错误码
	private static final String KEY_APPLYNAME = "mpscmm-msplan-mservice";//应用名称

	/**
	 * Prunes detail rows of one configuration older than a cutoff; parameters are the
	 * configuration id and the date from getMinDate.
	 */
	private static final String SQL_DELETEHISDATA = " delete from t_msplan_containercheck_e where fid = ? and fopdate <= ? ";
	/**
	 * fopdate is filled by the database; the seven placeholders match the array built in
	 * createOpData, and fseq is always written as 0.
	 */
	private static final String SQL_INSERTDATA = "insert into t_msplan_containercheck_e(fid,fentryid,fseq,fopdate,fopresult,fopdetialinfo_tag,foptimelong,ftraceid) values(?,?,?,now(),?,?,?,?) ";					
	
	/**
	 * Route used for both the insert and the delete of detail rows.
	 */
	public static final DBRoute scmDBRoute = new DBRoute("scm");//Mrp数据源
	//千
	private static final BigDecimal ONE000 = new BigDecimal("1000");
	//百
	private static final BigDecimal ONE00 = new BigDecimal("100");
	
	/** 后台任务执行入口
	 *
	 */
	@Override
	public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
		
		//1。获取输入参数：number
		Object confNumber = paramMap.get(KEY_NUMBER);
		//参数校验
		if(confNumber == null || "".equals(confNumber)) {
			// Fails fast when the job's custom parameter "number" is absent or empty, since
			// without it no configuration can be found.
			throw new KDException(new ErrorCode(KEY_ERRORCODE, String.format(
					ResManager.loadKDString("请填写调度作业->执行参数->自定义参数[%s](容器检查配置编码)。", "MrpContainerCheckTask_1", KEY_APPLYNAME),KEY_NUMBER)));
		}
		//2。查询容器检查配置数据
		QFilter filter = new QFilter(KEY_NUMBER, "=",confNumber.toString());
		// Only rows flagged enabled and in status "C" count as usable; anything else leads to the
		// "not available" error below.
		filter.and(new QFilter("enable", "=", "1"));
		filter.and(new QFilter("status", "=", "C"));
		DynamicObjectCollection confs = QueryServiceHelper.query(
				ENTITY_CONTAINERCHECKCONF, getSelectProperties(), new QFilter[] { filter });
		//参数校验
		if(confs == null || confs.isEmpty()) {
			throw new KDException(new ErrorCode(KEY_ERRORCODE, String.format(
					ResManager.loadKDString("容器检查配置编码[%s]对应的数据不处于可用状态。", "MrpContainerCheckTask_2", KEY_APPLYNAME),confNumber)));
		}
		// Start time for the duration stored with the detail row, so it covers the container
		// check, the health check and the restart.
		long startTime = System.currentTimeMillis();
		//3。获取配置参数
		DynamicObject conf = confs.get(0);
		String errorMsg = "";//任务检查错误信息
		int containerCount = getContainerCount(conf);//容器数量
		String isfullgc = getIsFullGc(conf);//是否Full GC
		int loopCount = getRetryCount(conf);//重试次数
		int taskCount = getTaskCount(conf);//任务分片数
		
		// Id of the instance running this job, reported in the success message next to the
		// instances found.
		String currentExecInstanceId = Instance.getInstanceId();//当前容器实例
		// The lock key uses the configuration id, so two runs of the same configuration cannot
		// overlap, while different configurations can run at the same time.
		String lockKeyNumber = MrpContainerCheckTask.class.getName() + "_" + conf.getString("id");//锁编码
		String lockKeyDesc = MrpContainerCheckTask.class.getName() + "_" +  conf.getString("number");//锁描述
		
		// Replaced on each retry, so after the loop it holds only the instances found by the last
		// attempt.
		Set<String> instanceIdSet = new HashSet<>(16);//实例ID所有集合
		DLock lock = DLock.create(lockKeyNumber, lockKeyDesc);//加锁处理
		// The lock is held for all retries and released in finally, even when execTask throws.
		lock.lock();
		try {
			// Retry i sends taskCount*i shards, e.g. taskCount 10 and retryCount 3 gives 10, 20,
			// then 30 shards, which raises the chance of reaching every container.
			for(int i = 1; i <= loopCount;i++) {
				instanceIdSet = new HashSet<>(16);
				//调度BatchTask检查容器
				errorMsg = execTask(conf,instanceIdSet,i,taskCount,isfullgc);
				//若出现执行异常，则不再尝试
				if(isError(errorMsg)) {
					break;
				//若容器数量已一致，则不再尝试
				}else if(instanceIdSet.size() >= containerCount) {
					break;
				}
			}
			//如果检查容器与已报告容器不一致，则无法确定容器的真实状态
			if(!isError(errorMsg) && instanceIdSet.size() < containerCount) {
				errorMsg = String.format(ResManager.loadKDString("容器检查存在异常，一共[%1$s]个容器，本次仅检查到[%2$s]个容器正常，正常容器实例为:%3$s",
						"MrpContainerCheckTask_4",KEY_APPLYNAME), containerCount,instanceIdSet.size(),instanceIdSet.toString());
			}
		}catch(Exception ex) {
			// A failed BatchTask run surfaces here, because execTask throws KDBizException rather
			// than returning its message.
			errorMsg = ExceptionUtils.getExceptionStackTraceMessage(ex);
			log.error(ex);
		}finally {
			lock.unlock();
		}
		//4.执行结果判断，先判断容器检查结果，再判断是否需进行健康度检查以及容器重启
		boolean isSuccessful = true;//是否检查成功标志，默认成功
		String result = ResManager.loadKDString("容器调用检查成功","MrpContainerCheckTask_5",KEY_APPLYNAME);//结果
		//5.容器检查报错或者不一致时，记录检查失败
		if(isError(errorMsg)) {
			result = ResManager.loadKDString("容器调用检查失败","MrpContainerCheckTask_6",KEY_APPLYNAME);
			isSuccessful = false;
		}
		//6.健康度检查
		Map<String,BigDecimal> checkResultMap = new HashMap<>(16);
		// The health check runs whether or not the container check succeeded, and its failure
		// alone is enough to mark the run as failed.
		if(isHealthCheck(conf)) {
			StringBuilder allContailerInfo = new StringBuilder();//所有容器信息
			String healthMsg = healthCheck(conf,checkResultMap,allContailerInfo);
			if(isError(healthMsg)) {
				errorMsg += ";" + healthMsg;
				isSuccessful = false;
				result = String.format(ResManager.loadKDString("%1$s，健康度检查失败",
						"MrpContainerCheckTask_16",KEY_APPLYNAME), result);
			}else {
				result = String.format(ResManager.loadKDString("%1$s，健康度检查成功",
						"MrpContainerCheckTask_13",KEY_APPLYNAME), result);
			}
			// healthCheck clears allContailerInfo when every expected instance had a metrics
			// record, so the raw hit dump is appended only when some instance was missing or an
			// exception occurred.
			if(allContailerInfo.length() > 1) {
				errorMsg += ";" + allContailerInfo;
			}
		}
		//检查容器成功，则输出当前容器检查信息
		if(isSuccessful) {
			// On success the collected errorMsg is replaced by a summary of the running instance,
			// the instances found and the usage percentage per instance.
			errorMsg = String.format(ResManager.loadKDString("当前后台任务执行实例：%1$s，获取到的容器实例：%2$s，健康度检查详情：%3$s",
					"MrpContainerCheckTask_9",KEY_APPLYNAME), 
					currentExecInstanceId,instanceIdSet.toString(),checkResultMap.toString());
		//6.若容器检查报错或者不一致，执行容器重启操作
		}else if(isRestart(conf)) {
			// An empty return means the monitoring center accepted the request; any other text is
			// a failure message.
			String restartMsg = restartContainer(conf);
			if(isError(restartMsg)) {
				errorMsg += ";" + restartMsg;
				isSuccessful = false;
				result = String.format(ResManager.loadKDString("%1$s，容器重启失败。",
						"MrpContainerCheckTask_17",KEY_APPLYNAME), result);
			}else {
				result = String.format(ResManager.loadKDString("%1$s，已触发容器重启。",
						"MrpContainerCheckTask_8",KEY_APPLYNAME), result);
			}
		}
		//7.插入执行日志
		createOpData(conf,result,errorMsg,getExecTimeLong(startTime));
		//8.若执行失败，抛出错误信息
		if(!isSuccessful) {
			// The exception carries the full errorMsg, including stack traces and any health or
			// restart messages.
			throw new KDException(new ErrorCode(KEY_ERRORCODE, String.format(
					ResManager.loadKDString("MRP容器检查配置编码[%1$s]执行错误：%2$s", "MrpContainerCheckTask_7",KEY_APPLYNAME),confNumber,errorMsg)));
		}
	}
	/**获取执行时间差
	 * @param startTime 开始时间
	 * @return 执行时间差
	 *
	 */
	private BigDecimal getExecTimeLong(long startTime) {
		//获取结束时间
		long enddate = System.currentTimeMillis() - startTime;
		//毫秒除以1000转化为秒
		return new BigDecimal(enddate).divide(ONE000,new MathContext(12));
	}
	
	private boolean isError(String msg) {
		// Null and "" both mean no error, so methods signal success by returning an empty string.
		return msg != null && !"".equals(msg);
	}
	
	/**插入执行记录
	 * @param conf 配置对象
	 * @param result 结果
	 * @param detialMsg 详细信息
	 * @param execTimeLong 执行时间
	 *
	 */
	private void createOpData(final DynamicObject conf,final String result,final String detialMsg,final BigDecimal execTimeLong) {
		// Runs in its own new transaction, so the log row is committed regardless of the caller's
		// state; failures are only logged and never stop the job.
		try(final TXHandle txHandle = TX.requiresNew()){
			//主键
			Long fentryId = ORM.create().genLongId("msplan_containercheckconf.entryentity");
			//日志流水
			String ftraceId = RequestContext.get().getTraceId();
			Object[] objs = new Object[] {conf.getLong("id"),fentryId,0,result,detialMsg,execTimeLong,ftraceId};
			DB.execute(scmDBRoute, SQL_INSERTDATA, objs);
			//清理历史明细
			deleteHisData(conf);
		}catch(Exception ex) {
			log.error("容器检查时插入执行记录处所"+ex.getMessage());
		}
	}
	
	/**获取所有要查询的属性值
	 * @return 属性值
	 *
	 */
	private String getSelectProperties() {
		// The field list must include every KEY_ constant read through conf later; a field left
		// out here cannot be read from the query result.
		StringBuilder sb = new StringBuilder();
		sb.append(KEY_ID);
		sb.append(",").append(KEY_NUMBER);
		sb.append(",").append(KEY_CONTAINERCOUNT);
		sb.append(",").append(KEY_TASKCOUNT);
		sb.append(",").append(KEY_RETRYCOUNT);
		sb.append(",").append(KEY_SAVEENTRYDAY);
		sb.append(",").append(KEY_ISFULLGC);
		sb.append(",").append(KEY_MQQUEUE);
		sb.append(",").append(KEY_ISRESTART);
		sb.append(",").append(KEY_RESTARTTYPE);
		sb.append(",").append(KEY_CUSTOMWAITTIME);
		sb.append(",").append(KEY_PARALLELTYPE);
		sb.append(",").append(KEY_MONITORUSERNUMBER);//MC重启用户名
		sb.append(",").append(KEY_MONITORUSERPS);//MC重启密码
		sb.append(",").append(KEY_MONITORURL);//MC重启地址
		sb.append(",").append(KEY_ISHEALTHCHECK);//JVM健康度检查
		sb.append(",").append(KEY_HEALTHPROXY);//健康度配置阀值
		return sb.toString();
	}
	
	/**获取分布式计算任务分片数
	 * @param conf 配置数据
	 * @return 任务分片数
	 *
	 */
	private int getTaskCount(DynamicObject conf) {
		int count = conf.getInt(KEY_TASKCOUNT);
		// A zero count, which is what an unset integer field reads as, falls back to 10 shards.
		return count == 0 ? 10 : count;
	}
	
	/**获取调度容器数量
	 * @param conf 配置数据
	 * @return 容器数量
	 *
	 */
	private int getContainerCount(DynamicObject conf) {
		int count = conf.getInt(KEY_CONTAINERCOUNT);
		// Zero falls back to 1, so at least one answering container is required.
		return count == 0 ? 1 : count;
	}
	
	/**获取执行重试次数
	 * @param conf 配置数据
	 * @return 任务执行重试次数
	 *
	 */
	private int getRetryCount(DynamicObject conf) {
		int count = conf.getInt(KEY_RETRYCOUNT);
		// Zero falls back to a single attempt, so the retry loop always runs at least once.
		return count == 0 ? 1 : count;
	}
	
	/**清理超过保留天数的历史明细
	 * @param conf 配置数据
	 *
	 */
	private void deleteHisData(DynamicObject conf) {
		int count = conf.getInt(KEY_SAVEENTRYDAY);
		//若保留天数未设置或大于等于99999，则永不清理
		if(count == 0 || count >= 99999) {
			return;
		}
		// With 30 days kept, rows whose fopdate is at or before this moment minus 30 days are
		// deleted.
		Date minDate = getMinDate(count);
		DB.execute(scmDBRoute, SQL_DELETEHISDATA, new Object[] {conf.getLong("id"),minDate});
	}
	/**获取执行保留天天最小日期
	 * @param count 保留天数
	 * @return 最小日期
	 */
	private Date getMinDate(int count) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        //将日期往前推N天
        calendar.add(Calendar.DATE, 0 - count);
        return calendar.getTime();
	}
	
	/**是否执行Full GC
	 * @param conf 配置信息
	 * @return true是/false否
	 *
	 */
	private String getIsFullGc(DynamicObject conf) {
		// Passed to each shard as the text "true" or "false", not as a boolean.
		return conf.getBoolean(KEY_ISFULLGC) ? "true" : "false";
	}
	
	/**是否执行容器重启
	 * @param conf 配置数据
	 * @return true是/false否
	 *
	 */
	private boolean isRestart(DynamicObject conf) {
		return conf.getBoolean(KEY_ISRESTART);
	}
	
	/**是否执行JVM老年代内存使用率检查
	 * @param conf 配置数据
	 * @return true是/false否
	 *
	 */
	private boolean isHealthCheck(DynamicObject conf) {
		return conf.getBoolean(KEY_ISHEALTHCHECK);
	}
	
	/**获取阀值
	 * @param conf 配置数据
	 * @return JVM老年代内存使用率阀值
	 *
	 */
	private int getHealthProxy(DynamicObject conf) {
		int proxy = conf.getInt(KEY_HEALTHPROXY);
		// Threshold in percent; zero falls back to 80, so a usage above 80 percent fails the
		// check.
		return proxy == 0 ? 80 : proxy; 
	}
	
	/**执行Task
	 * @param conf 配置数据
	 * @param instanceIdSet 当前容器实例Id记录
	 * @param loopCount 第几次检查
	 * @param taskCount 任务分片数
	 * @param isfullgc 是否Full GC
	 * @return 错误消息
	 *
	 */
	private String execTask(DynamicObject conf,Set<String> instanceIdSet,int loopCount,int taskCount,String isfullgc) {
		//分布式计算任务
		BatchTask task = BatchTask.create("MrpContainerCheckTask");
		// Shards go to the queue named in the configuration, which decides which containers
		// consume them.
		task.setQueueName(conf.getString(KEY_MQQUEUE));
		// Each shard is handled by ContainerCheckBatchTaskEvent; the reading loop below expects it
		// to store its instance id in Redis under the task id and the shard uuid.
		task.registBizClass(ContainerCheckBatchTaskEvent.class);
		//获取任务计算ID
		String taskId = task.getCalcId();
		// Starts at 1 for the first shard, giving batch numbers 1..newTaskCount.
		int batch = 0;//批次，用来排序
		String errorMsg = "";//批次任务错误信息
		int newTaskCount = taskCount * loopCount;//分片数随重试次数递增
		Set<String> uuidSet = new HashSet<>(newTaskCount);
		//外面已经控制了重试次数
		for(int i = 0;i < newTaskCount;i++) {
			batch++;
			Map<String,Object> batchParams = new HashMap<>(16);
			//初始化UUID，并加入UUID集合
			String uuid = String.valueOf(ID.genLongId());
			uuidSet.add(uuid);
			batchParams.put("uuid", uuid);
			//批次任务ID
			batchParams.put("taskid", taskId);
			batchParams.put("isfullgc", isfullgc);
			//批次号
			batchParams.put("batch",batch);
			task.addEvent(batchParams);
		}
		boolean successful = true;//是否执行成功标志，默认成功
		try {
			log.info("MrpContainerCheckTask_BatchTask分布式计算调度开始，第[" + loopCount + "]次重试，分发为共[" + newTaskCount + "]个任务...");
			// Blocks until the shards finish; terminate in finally runs whether or not the run
			// threw.
			task.startTask();
			log.info("MrpContainerCheckTask_BatchTask分布式计算调度结束...");
		} catch (Exception exa) {
			log.error("MrpContainerCheckTask_BatchTask分布式计算出错：" + exa.getMessage(), exa);
			successful = false;
			errorMsg = ExceptionUtils.getExceptionStackTraceMessage(exa);
		}finally {
			task.terminate();
		}
		if(!successful) {
			// Any failure of the distributed run becomes an exception, which execute's catch turns
			// into the error message.
			throw new KDBizException(String.format(ResManager.loadKDString(
					"容器检查分布式任务存在失败，详情请查看日志.%1$s", "MrpContainerCheckTask_3",KEY_APPLYNAME),errorMsg));
		}
		//获取每个分片任务对应的容器ID，汇总到容器ID集合
		for(String uuid : uuidSet) {
			String instanceIdKey = CheckRedisUtils.getInsttanceIdKey(taskId,uuid);
			String instanceId = CheckRedisUtils.getCacheValue(instanceIdKey);
			if(instanceId != null && !"".equals(instanceId)) {
				instanceIdSet.add(instanceId);
			}
		}
		return errorMsg;
	}
	
	private boolean isFromMc(DynamicObject conf) {
		String user = conf.getString(KEY_MONITORUSERNUMBER);
		String ps = conf.getString(KEY_MONITORUSERPS);
		// When either the user or the password is empty in the configuration, both are taken from
		// the monitor system properties instead.
		if(StringUtils.isEmpty(user) || StringUtils.isEmpty(ps)) {
			return true;
		}
		return false;
	}
	
	private String getMonitorUserNumber(DynamicObject conf) {
		String user = conf.getString(KEY_MONITORUSERNUMBER);
		if(isFromMc(conf)) {
			//使用MC配置
			user = System.getProperty("monitor.user");
		}
		return user;
	}
	
	private String getMonitorUserPassword(DynamicObject conf) {
		String ps = conf.getString(KEY_MONITORUSERPS);
		if(isFromMc(conf)) {
			ps = System.getProperty("monitor.password");
		}
		return ps;
	}
	
	private String getMonitorURL(DynamicObject conf) {
		String url = conf.getString(KEY_MONITORURL);
		// An empty configured address falls back to a built-in default monitor address; the
		// endpoint paths are appended to it directly, so a configured address must end with a
		// slash.
		if(StringUtils.isEmpty(url)) {
			//默认地址为这个
			url = "http://localhost:8080/ierp/monitor/";
		}
		return url;
	}
	
	private String getRestartType(DynamicObject conf) {
		return conf.getString(KEY_RESTARTTYPE);
	}
	
	private int getParallelType(DynamicObject conf) {
		return conf.getInt(KEY_PARALLELTYPE);
	}
	
	private String getAppIds(DynamicObject conf) {
		// The conf argument is not read; the app ids come only from the JVM system property
		// "appids", expected to be a JSON array of strings.
		return System.getProperty("appids");
	}
	
	/**获取appids分类的instanceIds
	 * @param conf 配置对象
	 * @return key:instanceId,value：健康度记录（初始为空）
	 */
	private Map<String, JSONObject> getAppInstanceIdMap(DynamicObject conf) {
		// The system property appSplit chooses whether only instances serving the listed app ids
		// are kept ("true") or all registered instances are kept.
		String appSplit = System.getProperty("appSplit","false");
		Map<String, JSONObject> instanceMap = new HashMap<>(16);
		MserviceInfo mservice = ServiceInfoFactory.get();
		List<ServiceInfo> serviceList = mservice.getServiceList();
		Set<String> appIds = new HashSet<>(16);
		String appid = getAppIds(conf);
		if(appid != null) {
			// Parsing fails if the property is not a JSON string array; in the health check and
			// restart this is caught and reported as an error.
			appIds.addAll(JSON.parseArray(appid, String.class));
		}
		//若为空，则默认值为MRP
		if(appIds.isEmpty()) {
			appIds.add("MRP");
		}
		//是否按appids拆分
		if(Boolean.parseBoolean(appSplit)) {
			for(ServiceInfo info : serviceList) {
				//获取SC序列
				String[] appIdsArray = info.getAppIds();
				if(appIdsArray == null || appIdsArray.length < 1) {
					continue;
				}
				for(String app : appIdsArray) {
					// Each registered app id is upper-cased before the lookup, so a lower-case
					// registration still matches an upper-case entry such as the default MRP.
					if(appIds.contains(app.toUpperCase())) {
						// Values start as null and are filled by healthCheck with the newest
						// metrics record of that instance.
						instanceMap.put(info.getInstanceId(),null);
						break;
					}
				}
			}
		}else {
			for(ServiceInfo info : serviceList) {
				instanceMap.put(info.getInstanceId(),null);
			}
		}
		log.info("-------------MrpContainerCheckTask.getEsInstanceIdMap end,appSplit="+appSplit+",instanceMap="+instanceMap.toString());
		return instanceMap;
	}
	
	/**转换容器列表
	 * @param instanceMap 容器JSON
	 * @return 容器InstanceId数组
	 *
	 */
	private String[] convertAppInstanceIdMap(Map<String, JSONObject> instanceMap) {
		Set<String> ids = instanceMap.keySet();
		// Used as the list of app names sent in the restart request.
		return ids.toArray(new String[ids.size()]);
	}
	
	/**JVM健康度检查
	 * @param conf 配置数据
	 * @param healthMap 健康度对应的实例及老年代内存使用率
	 * @return 错误信息【为空表示无异常】
	 *
	 */
	private String healthCheck(DynamicObject conf,Map<String,BigDecimal> healthMap,StringBuilder allContailerInfo) {
		String esUser = System.getProperty("monitor.es.user");
		String esPs = System.getProperty("monitor.es.password");
		String esURL = System.getProperty("monitor.es.url");
		// A trailing slash is removed before the address is given to HttpHost.create.
		if(esURL != null && esURL.endsWith("/")) {
			esURL = esURL.substring(0, esURL.length()-1);
		}
		//检查是否进行监控日志提取配置
		if(StringUtils.isEmpty(esUser) || StringUtils.isEmpty(esPs) || StringUtils.isEmpty(esURL)) {
			// Missing settings are reported as an error message, so an enabled health check
			// without these properties always fails the run.
			return ResManager.loadKDString("MC参数未配置【monitor.es.user及monitor.es.password】，无法进行健康度检查。",
					"MrpContainerCheckTask_12",KEY_APPLYNAME);
		}
		log.info("-------------MrpContainerCheckTask.healthCheck-----begin-------");
		log.info("-------------MrpContainerCheckTask.healthCheck-----esUser:"+esUser);
		log.info("-------------MrpContainerCheckTask.healthCheck-----esURL:"+esURL);
		RestHighLevelClient client = null;//ElasticSearh HttpClient连接
		StringBuilder errorMsg = new StringBuilder();
		// The threshold is read once and compared in percent against every instance.
		BigDecimal healthProxy = new BigDecimal(getHealthProxy(conf));;
		try {
			//索引格式 *-metrics-yyyy-MM-dd
			Map<String, JSONObject> instanceMap = getAppInstanceIdMap(conf);
			log.info("-------------MrpContainerCheckTask.healthCheck-----instanceMap:"+instanceMap.toString());
			final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(AuthScope.ANY,
			        new UsernamePasswordCredentials(esUser, esPs));
			HttpHost httpHost = HttpHost.create(esURL);
			client = new RestHighLevelClient(
			        RestClient.builder(httpHost)
			                .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider)));
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// Searches all indices of the form *-metrics- followed by today's local date, so only
			// today's metrics are read.
			String index = "*-metrics-"+ dateFormat.format(new Date());
			SearchRequest searchRequest = new SearchRequest(new String[] {index});
			SearchSourceBuilder builder = new SearchSourceBuilder();
			//根据timestamp降序，并且获取100条以内的数据
			builder.sort("timestamp", SortOrder.DESC).size(100);
			searchRequest.source(builder);
			SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
			//遍历返回的请求结果 
			int size = 0;
			for (SearchHit hit : searchResponse.getHits().getHits()) {
				//将JSON字符串转为json对象 
				JSONObject obj = JSONObject.parseObject(hit.getSourceAsString());
				String instanceId = obj.getString("instanceId");
				size++;
				allContailerInfo.append("-------------MrpContainerCheckTask.healthCheck-----instanceId(").append(size);
				allContailerInfo.append("):").append(instanceId);
				allContailerInfo.append(",obj=").append(obj).append("\r\n");
				// Hits arrive newest first, so only the first, most recent record of each expected
				// instance is kept; records of other instances are only added to the dump.
				if(instanceMap.containsKey(instanceId) && instanceMap.get(instanceId) == null) {
					instanceMap.put(instanceId, obj);
				}
			}
			boolean isExists = true;
			for(Map.Entry<String, JSONObject> entry : instanceMap.entrySet()) {
				JSONObject healthJs = entry.getValue();
				// A missing instance gets no entry in healthMap and produces only a log line, not
				// an error message.
				if(healthJs == null) {
					log.info("-------------MrpContainerCheckTask.healthCheck-----容器:" + entry.getKey() + "不存在");
					isExists = false;
					continue;
				}
				// Once a missing instance has been seen, the full hit dump is logged for each
				// later instance that has a record.
				if(!isExists) {
					log.info(allContailerInfo.toString());
				}
				//获取JVM老年代内存使用率对应的属性
				BigDecimal jvmProxy = getJVMOldGenUsageProxy(healthJs);
				// getJVMOldGenUsageProxy returns zero when neither old-gen metric exists, so zero
				// here means no usable value and the record is logged.
				if(jvmProxy == null || jvmProxy.compareTo(BigDecimal.ZERO) == 0) {
					log.info("-------------MrpContainerCheckTask.healthCheck-----instanceId:" + 
							entry.getKey() + ",detial:" + healthJs);
				}
				healthMap.put(entry.getKey(), jvmProxy);
				// Strictly greater than fails, e.g. 85.3 against 80 fails, while exactly 80
				// passes.
				if(jvmProxy != null && healthProxy != null &&
						jvmProxy.compareTo(healthProxy) > 0) {
					errorMsg.append(String.format(
							ResManager.loadKDString("容器：%1$s JVM老年代内存使用率大于百分之%2$s，不符合健康度要求。",
							"MrpContainerCheckTask_11",KEY_APPLYNAME),entry.getKey(),healthProxy));
				}
			}
			if(isExists) {
				// When every expected instance had a record, the dump is cleared so execute does
				// not add it to the message.
				allContailerInfo.setLength(0);
			}
		} catch (Exception e) {
			String exp = ExceptionUtils.getExceptionStackTraceMessage(e);
			log.error(exp);
			// An exception is reported as an error message, so it fails the health check instead
			// of failing the job outright.
			errorMsg.append(exp);
		} finally {
			// The client is closed in every case once created; a close failure is only logged.
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					String exp = ExceptionUtils.getExceptionStackTraceMessage(e);
					log.warn(exp);
				}
			}
		}
		log.info("-------------MrpContainerCheckTask.healthCheck-----end-------");
		return errorMsg.toString();
	}
	/**获取JVM老年代内存使用率
	 * @param healthJs 健康度记录
	 * @return 老年代内存使用百分比
	 *
	 */
	private BigDecimal getJVMOldGenUsageProxy(JSONObject healthJs) {
		BigDecimal usage = null;
		// PS-Old-Gen is read when present, otherwise G1-Old-Gen, which covers the two collectors
		// these keys name.
		if(healthJs.containsKey("kd.metrics.jvm.memory.pools.PS-Old-Gen.usage")) {
			usage = healthJs.getBigDecimal("kd.metrics.jvm.memory.pools.PS-Old-Gen.usage");
		}else {
			usage = healthJs.getBigDecimal("kd.metrics.jvm.memory.pools.G1-Old-Gen.usage");
		}
		// The metric is a fraction and is scaled to percent, e.g. 0.853 becomes 85.300; a missing
		// value becomes zero.
		return usage == null ? BigDecimal.ZERO : usage.multiply(ONE00);
	}
	
	/**判断返回结果是否报错
	 * @param result 返回结果
	 * @return true有错/false无错
	 *
	 */
	private boolean isErrorHttpResult(String result) {
		// Plain-text responses containing "error:" are treated as failures before any JSON parsing
		// is tried.
		return result.contains("error:");
	}
	
	/**调用监控中心重启接口，执行容器重启
	 * @param conf 容器配置信息
	 * @return 异常错误信息
	 */
	private String restartContainer(DynamicObject conf) {
		log.info("-------------MrpContainerCheckTask.restartContainer-----begin------------");
		try {
			//获取每种类型的ID
			Map<String, JSONObject> instanceMap = getAppInstanceIdMap(conf);
			// With no matching instances no request is sent, and the returned text counts as a
			// failure.
			if(instanceMap == null || instanceMap.isEmpty()) {
				return " not find appInstanceIds ";
			}
			String[] applyIds = convertAppInstanceIdMap(instanceMap);
			//获取重启URL
			String restartURL = getRestartURL(conf);
			//生成重启JSON报告
			String restartReport = genRestartReport(conf,applyIds);
			log.info("-------------MrpContainerCheckTask.restartContainer-----restartURL:" + restartURL);
			//发送重启指令
			String restartResult = HttpPostUtils.sendPost(restartURL, restartReport);
			log.info("-------------MrpContainerCheckTask.restartContainer-----restartResult:" + restartResult);
			// A response is accepted only after three checks: no "error:" text, a JSON status of
			// true and a non-empty data field.
			if(isErrorHttpResult(restartResult)) {
				return String.format(ResManager.loadKDString(
						"调用容器重启服务时发生失败：%1$s",
						"MrpContainerCheckTask_15",KEY_APPLYNAME),restartResult);
			}
			//返回结果转为JSON判断是否成功
			JSONObject resultJs = JSONObject.parseObject(restartResult);
			// getBooleanValue treats a missing status as false, so a reply without it fails with
			// its code and message.
			if(!resultJs.getBooleanValue("status")) {
				return String.format(ResManager.loadKDString(
						"调用容器重启服务时发生失败：%1$s",
						"MrpContainerCheckTask_15",KEY_APPLYNAME),resultJs.getString("code")+"_"+resultJs.getString("message"));
			}
			String datas = resultJs.getString("data");
			log.info("-------------MrpContainerCheckTask.restartContainer-----restartDatas:" + datas);
			//内容是否为空
			if(StringUtils.isEmpty(datas)) {
				return String.format(ResManager.loadKDString(
						"调用容器重启服务时发生失败：%1$s", "MrpContainerCheckTask_15",
						KEY_APPLYNAME),"not find data");
			}
		}catch(Exception e) {
			log.error(e);
			return String.format(ResManager.loadKDString("调用容器重启服务时发生失败：%1$s", "MrpContainerCheckTask_15",
					KEY_APPLYNAME),ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		log.info("-------------MrpContainerCheckTask.restartContainer-----end------------");
		// Empty string is the success signal read by isError in execute.
		return "";
	}
	
	private JSONObject genAuthJson(DynamicObject conf) {
		JSONObject authJson = new JSONObject();
		authJson.put("username", getMonitorUserNumber(conf));
		// Credentials come from the configuration, or from system properties when either
		// configured value is empty.
		authJson.put("password", getMonitorUserPassword(conf));
		return authJson;
	}
	
	private String genQueryAppSplitsReport(DynamicObject conf) {
		JSONObject bodyJson = new JSONObject();
		bodyJson.put("auth", genAuthJson(conf));
		// Request body that asks the monitoring center for its appSplit property, using the same
		// auth block as the restart request.
		bodyJson.put("properties", "appSplit");
		return bodyJson.toJSONString();
	}
	
	/**生成重启报告
	 * @param conf 配置信息
	 * @param appNams 注册的appIds
	 * @return 重启请求报文
	 *
	 */
	private String genRestartReport(DynamicObject conf,String[] appNams) {
		JSONObject typeJson = new JSONObject();
		typeJson.put("selectAppNames", appNams);
		String restartType = getRestartType(conf);
		typeJson.put("restartType", restartType);
		typeJson.put("parallelType", getParallelType(conf));
		// The custom wait time is sent only for restart type "2"; for other types the field is
		// left out.
		if("2".equals(restartType)) {
			typeJson.put("customWaitTime", conf.getInt(KEY_CUSTOMWAITTIME));
		}
		JSONObject bodyJson = new JSONObject();
		bodyJson.put("auth", genAuthJson(conf));
		// The restart settings are nested under scrollRestartForm next to the auth block.
		bodyJson.put("scrollRestartForm", typeJson);
		return bodyJson.toJSONString();
	}
	
	private String getQueryAppSplitsURL(DynamicObject conf) {
		// Appended to the monitor base address, so that address must end with a slash.
		return getMonitorURL(conf) + "external/getServiceList";
	}
	
	private String getRestartURL(DynamicObject conf) {
		// Endpoint that receives the rolling restart request built by genRestartReport.
		return getMonitorURL(conf) + "external/scrollRestart";
	}
}
