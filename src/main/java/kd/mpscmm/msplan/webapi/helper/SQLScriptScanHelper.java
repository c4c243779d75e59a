package kd.mpscmm.msplan.webapi.helper;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlSchemaStatVisitor;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.alibaba.druid.stat.TableStat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.SecurityUtils;
import kd.mpscmm.msplan.webapi.enums.SQLErrorTypeEnum;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * sql脚本检查工具
 */
public class SQLScriptScanHelper {

	private static final Log log = LogFactory.getLog(SQLScriptScanHelper.class);

	private static final String dbSchema = "dbschema";
	private static final String preInsData = "preinsdata";
	private static final String metadata = "metadata";

	private static final String KSQL_PRE = "KSQL_";

	private static final String ISV = "mpscmm-msplan-webapi";

	private static final Set<String> ignoreFields = new HashSet<>(4);
	private static final Set<String> ignoreDbFields = new HashSet<>(4);

	static {
		//实体自动附加的属性，检查时忽略
		ignoreFields.add("sourcedata");
		ignoreFields.add("bitindex");
		ignoreFields.add("srcindex");

		//上述属性对应的数据库字段
		ignoreDbFields.add("fsourcedataid");
		ignoreDbFields.add("fbitindex");
		ignoreDbFields.add("fsourcebitindex");
	}

	public static void main(String[] args) {
		SQLScriptScanHelper.metadataAndSqlCheck4GitBranch("", "patch");
	}

	public static String metadataAndSqlCheck4GitBranch(String buildId, String gitBranch) {
		return metadataAndSqlCheck4GitBranch(buildId, gitBranch, null);
	}

	public static String metadataAndSqlCheck4GitBranch(String buildId, String gitBranch, String appName) {
		log.info(String.format("metadataAndSqlCheck4GitBranch-begin-------> branch:%s", gitBranch));
		long startTime = System.currentTimeMillis();

		Map<String, List<String>> cloud2apps = initCheckApps(appName);

		StringBuilder error = new StringBuilder();
		Path path = null;
		try {
			path = Files.createTempDirectory("mmc_sql_script_temp_");
			long endCreateTempDir = System.currentTimeMillis();
			log.info(String.format("metadataAndSqlCheck4GitBranch-tempDirectory:%s-------> timecost: %s(MS)", path, (endCreateTempDir - startTime)));

			downloadMetadataZip(gitBranch, cloud2apps, path);

			long endDownLoad = System.currentTimeMillis();
			log.info(String.format("metadataAndSqlCheck4GitBranch-downloadMetadataZip-------> timecost: %s(MS)", (endDownLoad - endCreateTempDir)));

			final Path _path = path;
			File dir = path.toFile();

			if (dir.listFiles() != null) {
				for (File f : Objects.requireNonNull(dir.listFiles())) {
					dealZip(f, _path);
				}
			}
			long endDealZip = System.currentTimeMillis();
			log.info(String.format("metadataAndSqlCheck4GitBranch-dealZip-------> timecost: %s(MS)", (endDealZip - endDownLoad)));

			for (Map.Entry<String, List<String>> entry : cloud2apps.entrySet()) {
				for (String app : entry.getValue()) {
					log.info(String.format("metadataAndSqlCheck4GitBranch-check-------> appId:%s", app));
					try {
						if (error.length() > 0) {
							error.append("\r\n");
						}
						error.append(scanMetadataAndSqlFile(_path, buildId, gitBranch, app));
					} catch (Exception e) {
						log.error(String.format("metadataAndSqlCheck4GitBranch-check-error,appId:%s.", app), e);
						error.append(ExceptionUtils.getExceptionStackTraceMessage(e));
					}
				}
			}
			log.info("metadataAndSqlCheck4GitBranch-end------->");
		} catch (IOException e) {
			log.error("metadataAndSqlCheck4GitBranch-error.", e);
			error.append(ExceptionUtils.getExceptionStackTraceMessage(e));
		} finally {
			if (path != null) {
				SQLScriptScanHelper.deleteFile(path.toFile());
			}
		}

		return error.toString();
	}

	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}

		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFile(f);
				} else {
					deleteF(f);
				}
			}
		}
		deleteF(file);
	}

	private static void deleteF(File file) {
		boolean isDelete = file.delete();

		int count = 1;
		while (!isDelete && count < 10) {
			isDelete = file.delete();
			count++;
		}

		if (!isDelete) {
			file.deleteOnExit();
		}
	}

	private static void downloadMetadataZip(String gitBranch, Map<String, List<String>> cloud2apps, Path path) {
		for (Map.Entry<String, List<String>> entry : cloud2apps.entrySet()) {
			String cloud = entry.getKey();
			for (String app : entry.getValue()) {
				try {
					String urlPath = getArtifactsUrlPath(gitBranch, cloud, app);
					URL url = new URL(urlPath);
					//打开http连接
					URLConnection urlConnection = url.openConnection();
					HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
					//设置超时间为5秒
					httpURLConnection.setConnectTimeout(5000);
					httpURLConnection.setRequestMethod("GET");
					httpURLConnection.setRequestProperty("Charset", "UTF-8");
					httpURLConnection.connect();
					httpURLConnection.getContentLength();

					BufferedInputStream bin = null;
					try {
						bin = new BufferedInputStream(httpURLConnection.getInputStream());
						String fileName = String.format("%s-%s-dm-1.x.zip", cloud, app);//保存文件名
						File file = new File(path.toFile(), FilenameUtils.getName(fileName));
						try (OutputStream out = new FileOutputStream(file)) {
							int size = 0;
							int len = 0;
							byte[] buf = new byte[2048];
							while ((size = bin.read(buf)) != -1) {
								len += size;
								out.write(buf, 0, size);
							}
						}
					} finally {
						if (bin != null) {
							SQLScriptScanHelper.safeClose(bin);
						}
					}
				} catch (Exception e) {
					SQLScriptScanHelper.log.error("metadataAndSqlCheck4GitBranch-error.", e);
				}
			}
		}
	}

	private static String getArtifactsUrlPath(String gitBranch, String cloud, String app) {
		String artifactsPath = "http://203.0.113.20:31085/artifactory/cosmic-cd/patchscm/smoke/prepare/runtime/datamodel";
		switch (gitBranch) {
			case "feature_sit":
				artifactsPath = "http://203.0.113.20:31085/artifactory/cosmic-cd/feature_sit_scm/smoke/prepare/runtime/datamodel";
				break;
			case "release":
				artifactsPath = "http://203.0.113.209:88/baseline/test/prepare/runtime/datamodel";
				break;
		}
		artifactsPath = artifactsHost(artifactsPath);
		return String.format("%s/%s-%s-dm-1.x.zip", artifactsPath, cloud, app);
	}

	/**
	 * 制品服务地址：设置 msplan.artifacts.host（或环境变量 MSPLAN_ARTIFACTS_HOST）时替换默认地址的协议、主机和端口
	 */
	private static String artifactsHost(String artifactsPath) {
		String host = System.getProperty("msplan.artifacts.host", System.getenv("MSPLAN_ARTIFACTS_HOST"));
		return StringUtils.isBlank(host) ? artifactsPath : host + artifactsPath.substring(artifactsPath.indexOf('/', "http://".length()));
	}

	private static void dealZip(File zipSourceFile, Path targetZipPath) {
		File pathFile = targetZipPath.toFile();

		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipSourceFile, StandardCharsets.UTF_8);
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				//zip中每一个文件名称
				String zipEntryName = entry.getName();
				//获取该文件的输入流
				try (InputStream in = zipFile.getInputStream(entry)) {
					String outpath = zipEntryName.replace("/", File.separator);
					//如果含有文件夹目录创建文件夹
					int sepIdx = outpath.lastIndexOf(File.separator);
					File file = sepIdx < 0 ? pathFile : new File(pathFile, SecurityUtils.normalize(outpath.substring(0, sepIdx)));
					if (!file.exists()) {
						file.mkdirs();
					}
					//获取输出物理文件的输出流。
					File outPathFile = new File(pathFile, SecurityUtils.normalize(outpath));
					//目录无需写入
					if (outPathFile.isDirectory()) {
						continue;
					}
					try (OutputStream out = new FileOutputStream(outPathFile)) {
						//写入本地文件
						byte[] bf = new byte[2048];
						int len;
						while ((len = in.read(bf)) > 0) {
							out.write(bf, 0, len);
						}
					}
				}
			}
		} catch (Exception e) {
			SQLScriptScanHelper.log.error("metadataAndSqlCheck4GitBranch-error.", e);
		} finally {
			if (zipFile != null) {
				SQLScriptScanHelper.safeClose(zipFile);
			}
		}
	}

	public static void safeClose(Closeable closeable) {
		if (closeable != null)
			try {
				closeable.close();
			} catch (IOException e) {
				SQLScriptScanHelper.log.error(e);
			}
	}

	private static Map<String, List<String>> initCheckApps(String appName) {
		//key为云，value为应用集合
		Map<String, List<String>> cloud2apps = new HashMap<>(2);

		if (StringUtils.isBlank(appName)) {
			List<String> mmc = cloud2apps.computeIfAbsent("mmc", k -> new ArrayList<>(13));
			mmc.add("fmm");
			mmc.add("mds");
			mmc.add("mps");
			mmc.add("mrp");
			mmc.add("om");
			mmc.add("opm");
			mmc.add("pdm");
			mmc.add("pmqm");
			mmc.add("pmtm");
			mmc.add("pmts");
			mmc.add("pmpd");
			mmc.add("pom");
			mmc.add("sfc");

			List<String> mpscmm = cloud2apps.computeIfAbsent("mpscmm", k -> new ArrayList<>(13));
			mpscmm.add("msplan");

			List<String> bd = cloud2apps.computeIfAbsent("bd", k -> new ArrayList<>(13));
			bd.add("mpdm");

			List<String> qmc = cloud2apps.computeIfAbsent("qmc", k -> new ArrayList<>(13));
			qmc.add("qcp");
			qmc.add("qcpp");
			qmc.add("qcas");
			qmc.add("qcnp");
			qmc.add("qcqi");
			qmc.add("qcqs");
			qmc.add("qcsp");
			qmc.add("qcbd");
			qmc.add("mobqc");
		} else {
			String[] str = appName.split("-");
			List<String> appIds = cloud2apps.computeIfAbsent(str[0], k -> new ArrayList<>(1));
			appIds.add(str[1]);
		}
		return cloud2apps;
	}

	/**
	 * 生成检查日志，并根据白名单判断是否计入错误信息
	 */
	private static DynamicObject writeCheckLog(CheckLogEntity checkLogEntity, StringBuilder error, Map<SQLErrorTypeEnum, Set<String>> errorType2WhiteList) {
		DynamicObject data = BusinessDataServiceHelper.newDynamicObject("msplan_metasql_checklog");
		data.set("buildId", checkLogEntity.buildId);
		data.set("gitbranch", checkLogEntity.gitBranch);
		data.set("appid", checkLogEntity.appId);
		data.set("exceptioninfo", checkLogEntity.exceptionInfo.length() > 2000 ? checkLogEntity.exceptionInfo.substring(0, 2000) : checkLogEntity.exceptionInfo);
		data.set("sqlname", checkLogEntity.sqlName);
		data.set("sqlrow", checkLogEntity.sqlRow);
		data.set("id", ORM.create().genLongId("msplan_metasql_checklog"));
		data.set("level", checkLogEntity.level);
		data.set("metadatakey", checkLogEntity.metadataKey);
		data.set("tablename", checkLogEntity.tableName);
		data.set("errortype", checkLogEntity.errorType);
		data.set("sql", checkLogEntity.sql.length() > 1000 ? checkLogEntity.sql.substring(0, 1000) : checkLogEntity.sql);

		//白名单匹配，忽略大小写
		SQLErrorTypeEnum sqlErrorTypeEnum = SQLErrorTypeEnum.getByValue(checkLogEntity.errorType);
		Set<String> whiteList = errorType2WhiteList.get(sqlErrorTypeEnum);
		String key = SQLScriptScanHelper.getKeyBySqlErrorType(sqlErrorTypeEnum, new CheckToolParam.OnlyGetMap(data));
		boolean isWhiteList = false;
		if (whiteList != null && key != null) {
			String[] str = key.split("\u0001");
			for (String whiteKey : whiteList) {
				String[] s = whiteKey.split("\u0001");//与getKeyBySqlErrorType生成的key顺序一致
				if (str[0].equalsIgnoreCase(s[0])) {
					for (int i = 1; i < str.length && i < s.length; i++) {
						if (str[i].equalsIgnoreCase(s[i]) && StringUtils.isNotBlank(s[i])) {
							isWhiteList = true;
							break;
						}
					}
				}
				if (isWhiteList) {
					break;
				}
			}
		}
		data.set("iswhitelist", isWhiteList);

		if (StringUtils.isNotBlank(checkLogEntity.level)
				&& (!"A".equals(checkLogEntity.level))
				&& !isWhiteList) {
			if (error.length() > 0) {
				error.append("\r\n");
			}
			error.append(checkLogEntity.exceptionInfo);
		}
		return data;
	}

	public static class CheckLogEntity {
		private final String buildId;
		private final String gitBranch;
		private final String appId;

		private String exceptionInfo = "";
		private String sqlName = "";
		private int sqlRow = 0;
		private String level = "C";
		private String metadataKey = "";
		private String tableName = "";
		private String errorType = "0";
		private String sql = "";

		public CheckLogEntity(String buildId, String gitBranch, String appId) {
			this.buildId = buildId;
			this.gitBranch = gitBranch;
			this.appId = appId;
		}

		public CheckLogEntity origClone(CheckLogEntity checkLogEntity) {
			return new CheckLogEntity(checkLogEntity.buildId, checkLogEntity.gitBranch, checkLogEntity.appId);
		}

		public void setExceptionInfo(String exceptionInfo) {
			this.exceptionInfo = exceptionInfo;
		}

		public void setSqlName(String sqlName) {
			this.sqlName = sqlName;
		}

		public void setSqlRow(int sqlRow) {
			this.sqlRow = sqlRow;
		}

		public void setLevel(String level) {
			this.level = level;
		}

		public void setMetadataKey(String metadataKey) {
			this.metadataKey = metadataKey;
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

		public void setErrorType(String errorType) {
			this.errorType = errorType;
		}

		public void setSql(String sql) {
			this.sql = sql;
		}
	}

	public static String scanMetadataAndSqlFile(Path rootPath, String buildId, String gitBranch, String appId) {
		return scanMetadataAndSqlFile(rootPath, buildId, gitBranch, appId, false, true);
	}

	public static String scanMetadataAndSqlFile(Path rootPath, String buildId, String gitBranch, String appId, boolean is_ignore_null, boolean is_ignore_comp_field) {
		String childPach = String.format("datamodel/1.5/main/%s", appId);
		File rootDir = new File(rootPath.toFile(), childPach);
		StringBuilder error = new StringBuilder();

		CheckLogEntity checkLogEntity = new CheckLogEntity(buildId, gitBranch, appId);

		List<DynamicObject> checkLogs = new ArrayList<>(16);
		if (Objects.requireNonNull(rootDir.listFiles()).length > 0) {
			String xmlName = appId + ".xml";
			File appXmlFile = null;
			File dbSchemaDir = null;
			File preInsDataDir = null;
			File metadataDir = null;

			for (File file : Objects.requireNonNull(rootDir.listFiles())) {
				String fileName = file.getName();
				if (SQLScriptScanHelper.dbSchema.equalsIgnoreCase(fileName)) {
					dbSchemaDir = file;
				} else if (SQLScriptScanHelper.preInsData.equalsIgnoreCase(fileName)) {
					preInsDataDir = file;
				} else if (SQLScriptScanHelper.metadata.equalsIgnoreCase(fileName)) {
					metadataDir = file;
				} else if (xmlName.equalsIgnoreCase(fileName)) {
					appXmlFile = file;
				}
			}

			if (appXmlFile != null && !appXmlFile.isDirectory()) {
				if (metadataDir != null && metadataDir.isDirectory()) {
					long startTime = System.currentTimeMillis();
					//key为实体标识，value为表名与该表字段信息的映射
					Map<String, Map<String, List<List<String>>>> metaInfoMap = initMetadataFile(metadataDir);
					log.info(String.format("metadataAndSqlCheck4GitBranch-initMetadataFile-appId: %s -------> timecost: %s(MS)", appId, (System.currentTimeMillis() - startTime)));

					startTime = System.currentTimeMillis();
					Set<String> entityKeys = metaInfoMap.keySet();

					//key为脚本分类，value为该分类下的所有脚本路径
					Map<String, LinkedHashSet<String>> sqlMap = readAppXmlFile(appXmlFile);
					log.info(String.format("metadataAndSqlCheck4GitBranch-readAppXmlFile-appId: %s -------> timecost: %s(MS)", appId, (System.currentTimeMillis() - startTime)));

					startTime = System.currentTimeMillis();

					LinkedHashSet<String> dbSchemaSql = sqlMap.get(SQLScriptScanHelper.dbSchema);
					LinkedHashSet<String> preInsDataSql = sqlMap.get(SQLScriptScanHelper.preInsData);

					//key为文件名，value为该文件涉及的表名集合
					LinkedHashMap<String, Set<String>> dbCheckTables = new LinkedHashMap<>();
					LinkedHashMap<String, Set<String>> preCheckTables = new LinkedHashMap<>();

					Map<String, List<Map<String, Object>>> file2NotUpperInfo = new HashMap<>(16);
					//公共变量对象
					CheckToolParam checkToolParam = new CheckToolParam(error, checkLogs, checkLogEntity);
					checkToolParam.setFile2NotUpperInfo(file2NotUpperInfo);

					//初始化白名单数据，把检查结果和白名单做对比
					initWhiteList(checkToolParam);

					//只会操作dbSchemaSql中存在的sql文件
					//处理完成后，dbSchemaSql中剩余的是脚本目录下未找到的sql文件
					//返回数据表名-该表字段集合的映射，用于检查元数据字段与脚本字段是否对应
					Map<String, Map<String, String>> table2Columns = getCheckFiles(dbSchemaSql, dbSchemaDir, dbCheckTables, true, checkToolParam);
					getCheckFiles(preInsDataSql, preInsDataDir, preCheckTables, false, checkToolParam);

					addSqlLossErrorMsg(dbSchemaSql, checkToolParam);
					addSqlLossErrorMsg(preInsDataSql, checkToolParam);
					log.info(String.format("metadataAndSqlCheck4GitBranch-checkSQLFile-appId: %s -------> timecost: %s(MS)", appId, (System.currentTimeMillis() - startTime)));

					startTime = System.currentTimeMillis();
					Map<String, String> havCheckTables = new HashMap<>();
					check(entityKeys, dbCheckTables, SQLScriptScanHelper.dbSchema, havCheckTables, is_ignore_null, checkToolParam);
					check(entityKeys, preCheckTables, SQLScriptScanHelper.preInsData, havCheckTables, is_ignore_null, checkToolParam);
					log.info(String.format("metadataAndSqlCheck4GitBranch-checkMetaData-appId: %s -------> timecost: %s(MS)", appId, (System.currentTimeMillis() - startTime)));

					startTime = System.currentTimeMillis();
					checkTableFields(metaInfoMap, table2Columns, is_ignore_comp_field, checkToolParam);
					log.info(String.format("metadataAndSqlCheck4GitBranch-checkMetaDataField-appId: %s -------> timecost: %s(MS)", appId, (System.currentTimeMillis() - startTime)));
				} else {
					//元数据目录不存在
					String msg = String.format(ResManager.loadKDString("%1$s文件路径下不存在%2$s元数据目录。", "SQLScriptScanHelper_2", ISV, new Object[0]), rootPath, SQLScriptScanHelper.metadata);
					checkLogEntity.setExceptionInfo(msg);
					checkLogs.add(SQLScriptScanHelper.writeCheckLog(checkLogEntity, error, new HashMap<>(0)));
				}
			} else {
				//应用xml文件不存在
				String msg = String.format(ResManager.loadKDString("%1$s文件路径下不存在%2$s应用脚本注册的xml文件。", "SQLScriptScanHelper_1", ISV, new Object[0]), rootPath, appId);
				checkLogEntity.setExceptionInfo(msg);
				checkLogs.add(SQLScriptScanHelper.writeCheckLog(checkLogEntity, error, new HashMap<>(0)));
			}
		}

		long startTime = System.currentTimeMillis();
		//删除历史错误日志
		QFilter qFilterGitBranch = new QFilter("gitbranch", "=", gitBranch);
		QFilter qFilterApp = new QFilter("appid", "=", appId);
		DeleteServiceHelper.delete("msplan_metasql_checklog", new QFilter[]{qFilterGitBranch, qFilterApp});
		log.info(String.format("metadataAndSqlCheck4GitBranch-deleteCheckLog-appId: %s -------> timecost: %s(MS)", appId, (System.currentTimeMillis() - startTime)));

		startTime = System.currentTimeMillis();
		if (!checkLogs.isEmpty()) {
			SaveServiceHelper.save(checkLogs.toArray(new DynamicObject[0]));
		}
		log.info(String.format("metadataAndSqlCheck4GitBranch-saveCheckLog-appId: %s -------> timecost: %s(MS)", appId, (System.currentTimeMillis() - startTime)));

		return error.toString();
	}

	/**
	 * 加载白名单，按错误类型分组
	 *
	 * @param checkToolParam 公共变量对象
	 */
	private static void initWhiteList(CheckToolParam checkToolParam) {
		QFilter qFilter = new QFilter("gitbranch", "=", checkToolParam.getCheckLogEntity().gitBranch);
		if (StringUtils.isNotBlank(checkToolParam.getCheckLogEntity().appId)) {
			qFilter.and("appid", "=", checkToolParam.getCheckLogEntity().appId);
		}
		//key为错误类型，value为白名单key集合
		Map<SQLErrorTypeEnum, Set<String>> errorType2WhiteList = new HashMap<>(8);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("initWhiteList", "msplan_metasql_whitelist",
				"gitbranch,appid,errortype,sqlname,metadatakey,tablename", new QFilter[]{qFilter}, null)) {
			for (Row row : dataSet) {
				SQLErrorTypeEnum sqlErrorTypeEnum = SQLErrorTypeEnum.getByValue(row.getString("errortype"));
				CheckToolParam.OnlyGetMap onlyGetMap = new CheckToolParam.OnlyGetMap(row);
				String key = getKeyBySqlErrorType(sqlErrorTypeEnum, onlyGetMap);

				if (StringUtils.isNotBlank(key)) {
					Set<String> keys = errorType2WhiteList.computeIfAbsent(sqlErrorTypeEnum, k -> new HashSet<>(8));
					keys.add(key);
				}
			}
		}
		checkToolParam.setErrorType2WhiteList(errorType2WhiteList);
	}

	private static String getKeyBySqlErrorType(SQLErrorTypeEnum sqlErrorTypeEnum, CheckToolParam.OnlyGetMap onlyGetMap) {
		String key = null;
		switch (sqlErrorTypeEnum) {
			case TABLE_MISS_ERROR:
			case FIELD_TYPE_INCONSISTENT:
			case APPLICATION_INCONSISTENT:
			case BIZ_CREATE_BOS_TABLE:
				key = onlyGetMap.getString("appid") + "\u0001" + onlyGetMap.getString("metadatakey") + "\u0001" + onlyGetMap.getString("tablename");
				break;
			case TABLE_NOT_BOUND_META:
				key = onlyGetMap.getString("appid") + "\u0001" + onlyGetMap.getString("tablename");
				break;
			case SQL_EXCEPTION:
			case TABLE_FIELD_NOT_UPPER:
			case SQL_FILE_ENCODING_ERROR:
				key = onlyGetMap.getString("appid") + "\u0001" + onlyGetMap.getString("sqlname");
				break;
		}
		return key;
	}

	/**
	 * 检查脚本中的表字段与元数据及表之间的差异
	 *
	 * @param metaInfoMap：key为实体标识，value为表名与该表字段信息的映射
	 * @param table2Columns：中key为表名,value为表下存放的字段集合以及该字段定义脚本的所在位置
	 */
	private static void checkTableFields(Map<String, Map<String, List<List<String>>>> metaInfoMap, Map<String, Map<String, String>> table2Columns, boolean is_ignore_comp_field, CheckToolParam checkToolParam) {
		for (Map.Entry<String, Map<String, List<List<String>>>> entry : metaInfoMap.entrySet()) {
			String entity = entry.getKey();

			for (Map.Entry<String, List<List<String>>> info : entry.getValue().entrySet()) {
				String table = info.getKey();

				//表名检索不到的情况，表字段检索也不应该在检索出来
				Map<String, String> columnFields = table2Columns.get(table);
				if (SQLScriptScanHelper.sqlIsNull(columnFields, entity, table, checkToolParam)) {
					continue;
				}
				for (List<String> field : info.getValue()) {
					String displayName = field.get(0);
					String name = field.get(1);
					String type = field.get(2);
					Set<String> toDataType = toDataType(type, is_ignore_comp_field);
					String fd = field.get(3).toUpperCase(Locale.ENGLISH);

					if ("ILocaleString".equalsIgnoreCase(type)) {
						//多语言字段存放在%s_L表中
						String localStrTable = String.format("%s_L", table);

						Map<String, String> cLocalFields = table2Columns.get(localStrTable);
						if (SQLScriptScanHelper.sqlIsNull(cLocalFields, entity, localStrTable, checkToolParam)) {
							continue;
						}
						SQLScriptScanHelper.sqlTypeMismatch(cLocalFields, entity, localStrTable, fd, toDataType, displayName, name, type, checkToolParam);
					} else {
						SQLScriptScanHelper.sqlTypeMismatch(columnFields, entity, table, fd, toDataType, displayName, name, type, checkToolParam);
					}
				}
			}
		}


		//没有创建主键的表，记录日志
		for (Map.Entry<String, Map<String, String>> entry : table2Columns.entrySet()) {
			if (!entry.getValue().containsKey("P_ALTERPK")) {
				String metaEntityKey = getMetadataByTable(metaInfoMap.keySet(), entry.getKey());

				//元数据[%1$s]，数据表[%2$s]，不存在创建主键脚本。
				String msg = String.format(ResManager.loadKDString("元数据[%1$s]，数据表[%2$s]，不存在创建主键脚本。", "SQLScriptScanHelper_3", ISV, new Object[0]),
						metaEntityKey,
						entry.getKey());
				CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
				checkLogEntity.setExceptionInfo(msg);
				checkLogEntity.setErrorType(SQLErrorTypeEnum.TABLE_MISS_ERROR.getValue());
				checkLogEntity.setMetadataKey(metaEntityKey == null ? "" : metaEntityKey);
				checkLogEntity.setTableName(entry.getKey());
				checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
			}
		}

		//列名称与表名称不全大写
		//脚本%1$s/%2$s，数据表名%3$s，字段名%4$s未大写。
		for (Map.Entry<String, List<Map<String, Object>>> entry : checkToolParam.getFile2NotUpperInfo().entrySet()) {
			String fileName = entry.getKey();
			for (Map<String, Object> map : entry.getValue()) {
				String sql = (String) map.get("sql");
				String fileDir = (String) map.get("fileDir");
				Set<String> table = (Set<String>) map.get("table");
				Set<String> field = (Set<String>) map.get("field");

				String msg = String.format(ResManager.loadKDString("脚本%1$s/%2$s，数据表名%3$s，字段名%4$s未大写。", "SQLScriptScanHelper_18", ISV, new Object[0]),
						fileDir,
						fileName,
						table.toString(),
						field.toString());
				CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
				checkLogEntity.setExceptionInfo(msg);
				checkLogEntity.setErrorType(SQLErrorTypeEnum.TABLE_FIELD_NOT_UPPER.getValue());
				checkLogEntity.setSqlName(fileName);
				checkLogEntity.setSql(sql);
				checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
			}
		}
	}

	/**
	 * 判断表创建脚本是否存在，无则进行错误记录。这里处理逻辑对于多语言和非多语言实体相同，不做区分
	 *
	 * @param columnFields 脚本中表的字段集合
	 * @return 脚本中不存在该表时返回true
	 */
	private static boolean sqlIsNull(Map<String, String> columnFields, String entity, String table, CheckToolParam checkToolParam) {
		if (columnFields == null) {
			//_LK结尾的表不记录
			if (!table.endsWith("_LK")) {
				//元数据[%1$s]，数据表[%2$s]，不存在建表脚本。
				String msg = String.format(ResManager.loadKDString("元数据[%1$s]，数据表[%2$s]，不存在建表脚本。", "SQLScriptScanHelper_4", ISV, new Object[0]),
						entity,
						table);
				CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
				checkLogEntity.setExceptionInfo(msg);
				checkLogEntity.setErrorType(SQLErrorTypeEnum.TABLE_MISS_ERROR.getValue());
				checkLogEntity.setMetadataKey(entity);
				checkLogEntity.setTableName(table);
				checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
			}
			return true;
		}
		return false;
	}

	private static void sqlTypeMismatch(Map<String, String> columnFields, String entity, String table, String fd, Set<String> toDataType, String displayName, String name, String type, CheckToolParam checkToolParam) {
		String dataType = columnFields.getOrDefault(fd, "");
		String[] strs = dataType.split("\u0001");
		if (strs.length < 2) {
			//元数据[%1$s]，数据表[%2$s]，脚本缺字段：%3$s[%4$s-%5$s]。
			String msg = String.format(ResManager.loadKDString("元数据[%1$s]，数据表[%2$s]，脚本缺字段：%3$s[%4$s-%5$s]。", "SQLScriptScanHelper_5", ISV, new Object[0]),
					entity,
					table,
					displayName,
					name,
					fd);
			CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
			checkLogEntity.setExceptionInfo(msg);
			checkLogEntity.setErrorType(SQLErrorTypeEnum.TABLE_MISS_ERROR.getValue());
			checkLogEntity.setMetadataKey(entity);
			checkLogEntity.setTableName(table);
			checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
		} else if (!toDataType.contains(strs[1])) {
			//脚本%1$s/%2$s，元数据[%3$s]，数据表[%4$s]，字段：%5$s[%6$s-%7$s]元数据和脚本字段类型不一致，元数据字段类型：%8$s，脚本字段类型：%9$s。
			String msg = String.format(ResManager.loadKDString("脚本%1$s/%2$s，元数据[%3$s]，数据表[%4$s]，字段：%5$s[%6$s-%7$s]元数据和脚本字段类型不一致，元数据字段类型：%8$s，脚本字段类型：%9$s。", "SQLScriptScanHelper_6", ISV, new Object[0]),
					SQLScriptScanHelper.dbSchema,
					strs[0],
					entity,
					table,
					displayName,
					name,
					fd,
					type,
					strs[1]);
			CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
			checkLogEntity.setExceptionInfo(msg);
			checkLogEntity.setErrorType(SQLErrorTypeEnum.FIELD_TYPE_INCONSISTENT.getValue());
			checkLogEntity.setSqlName(strs[0]);
			checkLogEntity.setLevel("B");
			checkLogEntity.setMetadataKey(entity);
			checkLogEntity.setTableName(table);
			checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
		}
	}

	private static void check(Set<String> entityKeys, LinkedHashMap<String, Set<String>> checkTables, String scriptDir, Map<String, String> havCheckTables, boolean is_ignore_null, CheckToolParam checkToolParam) {
		//批量获取所有表所对应的实体标识
		Set<String> allTables = new HashSet<>(16);
		//该步执行后，allTables表示所有脚本对应的表
		for (Set<String> ts : checkTables.values()) {
			allTables.addAll(ts);
		}
		//批量获取后，未在元数据中检查到表的个数会变少，
		batchGetMetadataByTable(entityKeys, havCheckTables, allTables);
		for (Map.Entry<String, Set<String>> entry : checkTables.entrySet()) {
			//entry的key为sql文件名，value为该sql文件中涉及的表名集合
			String scriptName = entry.getKey();

			Set<String> tables = entry.getValue();

			for (String table : tables) {
				//单点检查时，entityKey判断是否在元数据中存在该表
				String entity;
				if (havCheckTables.containsKey(table)) {
					//优先使用已查询的结果
					entity = havCheckTables.get(table);
				} else {
					entity = getMetadataByTable(entityKeys, table);
					havCheckTables.put(table, entity);
				}

				//处理特殊表名存在业务部门建表的情况，提醒用户
				if (entity == null &&
						(table.endsWith("_BIT")
								|| table.endsWith("_R3")
								|| table.endsWith("_U")
								|| table.endsWith("EXC")
								|| table.endsWith("USEREG")
						)) {
					String newTable;
					if (table.endsWith("_BIT")) {
						newTable = table.substring(0, table.length() - 4);
					} else if (table.endsWith("_R3") || table.endsWith("EXC")) {
						newTable = table.substring(0, table.length() - 3);
					} else if (table.endsWith("_U")) {
						newTable = table.substring(0, table.length() - 2);
					} else {
						newTable = table.substring(0, table.length() - 6);
					}

					if (havCheckTables.containsKey(newTable)) {
						entity = havCheckTables.get(newTable);
					} else {
						entity = getMetadataByTable(entityKeys, newTable);
						havCheckTables.put(newTable, entity);
					}

					if (entity != null) {
						//脚本%1$s/%2$s，元数据[%3$s]，数据表[%4$s]--业务部门禁止创建平台控制策略相关数据表。
						String msg = String.format(ResManager.loadKDString("脚本%1$s/%2$s，元数据[%3$s]，数据表[%4$s]--业务部门禁止创建平台控制策略相关数据表。", "SQLScriptScanHelper_12", ISV, new Object[0]),
								scriptDir,
								scriptName,
								entity,
								table);
						CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
						checkLogEntity.setExceptionInfo(msg);
						checkLogEntity.setErrorType(SQLErrorTypeEnum.BIZ_CREATE_BOS_TABLE.getValue());
						checkLogEntity.setSqlName(scriptName);
						checkLogEntity.setLevel("B");
						checkLogEntity.setMetadataKey(entity);
						checkLogEntity.setTableName(table);
						checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
					}
				}


				if ((is_ignore_null && entity == null)
						|| (entity != null && entityKeys.contains(entity))
						|| ("preinsdata".equals(scriptDir) &&
						(table.startsWith("T_BOS")
								|| table.startsWith("T_META_")
								|| table.startsWith("T_BAS_")
								|| table.startsWith("T_PERM_")
								|| table.startsWith("T_BD_DEFAULTCTRL")
								|| table.startsWith("T_CR_CODERULE")))
						|| table.startsWith("T_EVT_")
						|| table.startsWith("T_SCH_")
						|| table.startsWith("T_OPEN_")
						|| table.startsWith("T_BOTP_")
						|| table.startsWith("T_ORG_")
						|| table.startsWith("T_BD_IGNOREREFCHECK")
						|| table.startsWith("T_SBD_BIZTYPE")
						|| table.startsWith("T_BD_BIZTYPE")
						|| table.startsWith("T_BAL_")
						|| table.startsWith("T_WF_")
						|| table.startsWith("T_PRIVACY_")
						|| table.startsWith("T_WARN_")
						|| table.startsWith("T_BD_LINETYPEENTRY")
						|| table.startsWith("T_SVC_")
						|| table.startsWith("T_OPENAPI_")
				) {
					continue;
				}

				//不存在元数据中或者其他应用的元数据
				String msg = String.format(ResManager.loadKDString("脚本%1$s/%2$s，表[%3$s]所绑定的元数据[%4$s]在元数据目录中未找到。", "SQLScriptScanHelper_7", ISV, new Object[0]),
						scriptDir,
						scriptName,
						table,
						entity);
				CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
				checkLogEntity.setExceptionInfo(msg);
				checkLogEntity.setErrorType(entity == null ? SQLErrorTypeEnum.TABLE_NOT_BOUND_META.getValue() : SQLErrorTypeEnum.APPLICATION_INCONSISTENT.getValue());
				checkLogEntity.setSqlName(scriptName);
				checkLogEntity.setLevel(entity == null ? "A" : "C");
				checkLogEntity.setMetadataKey(entity == null ? "" : entity);
				checkLogEntity.setTableName(table);
				checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
			}
		}
	}

	/**
	 * 根据表名查询所属元数据标识，优先返回缓存的元数据集合中存在的标识
	 *
	 * @param entityKeys 缓存的元数据集合
	 * @param table      表名
	 * @return 为null表示数据表不归属于元数据
	 */
	private static String getMetadataByTable(Set<String> entityKeys, String table) {
		String key = null;
		String selectSql = "select fmainentityid from t_meta_tablediction where upper(ftablename) = ?";
		//一个表可能对应多个实体
		List<String> mainEntityIds = new ArrayList<>(2);
		try (DataSet dataSet = DB.queryDataSet(SQLScriptScanHelper.class.getSimpleName(), DBRoute.meta, selectSql, new Object[]{table})) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String fmainentityid = row.getString("fmainentityid");
				mainEntityIds.add(fmainentityid);
			}
		}
		if (!mainEntityIds.isEmpty()) {
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("select fentitykey from t_meta_entityinfo where ");
			sqlBuilder.appendIn("fentityid", mainEntityIds.toArray());
			try (DataSet data = DB.queryDataSet(SQLScriptScanHelper.class.getSimpleName(), DBRoute.meta, sqlBuilder)) {
				while (data.hasNext()) {
					Row row = data.next();
					key = row.getString("fentitykey");
					if (entityKeys.contains(key)) {
						return key;
					}
				}
			}
		}
		return key;
	}

	/**
	 * 一次获取  数据表-元数据key （未获取到元数据key的数据表  对应的是null）
	 */
	private static void batchGetMetadataByTable(Set<String> entityKeys, Map<String, String> table2entityKey, Set<String> tables) {
		if (tables.isEmpty()) {
			return;
		}
		tables = new HashSet<>(tables);
		SqlBuilder selectSql = new SqlBuilder();
		selectSql.append("select upper(ftablename) as ftablename,fmainentityid from t_meta_tablediction where ");
		selectSql.appendIn("upper(ftablename)", tables.toArray());

		//数据表对应的实体id集合
		Map<String, Set<String>> table2mainEntityId = new HashMap<>(tables.size());
		Set<String> allMainEntityIds = new HashSet<>(16);
		try (DataSet dataSet = DB.queryDataSet(SQLScriptScanHelper.class.getSimpleName(), DBRoute.meta, selectSql)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String fmainentityid = row.getString("fmainentityid");
				String ftablename = row.getString("ftablename");

				Set<String> mainEntityIds = table2mainEntityId.computeIfAbsent(ftablename, k -> new LinkedHashSet<>(2));
				mainEntityIds.add(fmainentityid);
				allMainEntityIds.add(fmainentityid);
				tables.remove(ftablename);
			}
		}
		//实体id对应实体key
		selectSql = new SqlBuilder();
		selectSql.append("select fentityid,fentitykey from t_meta_entityinfo where ");
		selectSql.appendIn("fentityid", allMainEntityIds.toArray());

		Map<String, String> entityId2entityKey = new HashMap<>(allMainEntityIds.size());
		//不在当前元数据集合中的实体
		Map<String, String> notContainEntityId2entityKey = new HashMap<>(4);
		try (DataSet data = DB.queryDataSet(SQLScriptScanHelper.class.getSimpleName(), DBRoute.meta, selectSql)) {
			while (data.hasNext()) {
				Row row = data.next();
				String key = row.getString("fentitykey");
				String fentityid = row.getString("fentityid");
				if (entityKeys.contains(key)) {
					entityId2entityKey.put(fentityid, key);
				} else {
					notContainEntityId2entityKey.put(fentityid, key);
				}
			}
		}

		for (Map.Entry<String, Set<String>> entry : table2mainEntityId.entrySet()) {
			String table = entry.getKey();
			putTable2Entity(entityId2entityKey, entry.getValue(), table, table2entityKey);
			if (table2entityKey.get(table) == null) {
				putTable2Entity(notContainEntityId2entityKey, entry.getValue(), table, table2entityKey);
			}
		}
		for (String table : tables) {
			table2entityKey.put(table, null);
		}
	}

	private static void putTable2Entity(Map<String, String> entityId2entityKey, Set<String> entityIds, String table, Map<String, String> table2entityKey) {
		for (String entityId : entityIds) {
			String entityKey = entityId2entityKey.get(entityId);
			if (entityKey != null) {
				table2entityKey.put(table, entityKey);
				break;
			}
		}
	}

	/*
	返回的元数据数据结构：key为实体标识，value为表名与字段信息（显示名称、属性名、类型、字段名）的映射
	*/
	private static Map<String, Map<String, List<List<String>>>> initMetadataFile(File file) {
		Map<String, Map<String, List<List<String>>>> entityKeys = new HashMap<>();
		for (File entity : Objects.requireNonNull(file.listFiles())) {
			String entityName = entity.getName();
			if (entityName.endsWith(".dym")) {
				String entityobjNumber = entityName.replace(".dym", "");
				if (StringUtils.isBlank(entityobjNumber)) {
					continue;
				}
				MainEntityType mainEntityType = null;
				int waitCount = 0;
				while (mainEntityType == null) {
					try {
						mainEntityType = EntityMetadataCache.getDataEntityType(entityobjNumber);
					} catch (KDException kde) {
						break;
					} catch (Exception exception) {
						log.error(String.format("metadataAndSqlCheck4GitBranch-initMetadataFile-getDataEntityType-error, entityNumber: %s.", entityobjNumber), exception);
						waitCount++;
						if (waitCount <= 10) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException interruptedException) {
								continue;
							}
						} else {
							break;
						}
					}
				}
				if (mainEntityType == null) {
					continue;
				}
				if (StringUtils.isNotBlank(mainEntityType.getAlias()) && !entityKeys.containsKey(entityobjNumber)) {
					Map<String, List<List<String>>> resultMap = entityKeys.computeIfAbsent(entityobjNumber, k -> new HashMap<>(2));
					SQLScriptScanHelper.buildDataEntityData(mainEntityType.getProperties(), resultMap, mainEntityType.getAlias(), mainEntityType.getPrimaryKey());
				} else {
					if (!entityKeys.containsKey(entityobjNumber)) {
						entityKeys.put(entityobjNumber, Collections.emptyMap());
					}
				}
			}
		}
		return entityKeys;
	}

	private static void buildDataEntityData(DataEntityPropertyCollection propertyCollection, Map<String, List<List<String>>> resultMap, String tableName, ISimpleProperty primaryKey) {
		//统一表名转换大写
		tableName = tableName.toUpperCase(Locale.ENGLISH);
		List<List<String>> resultList = resultMap.computeIfAbsent(tableName, k -> new ArrayList<>(16));
		List<EntryProp> list = new LinkedList<>();
		List<MulBasedataProp> mulBasedataPropList = new LinkedList<>();
		List<String> propertyList = null;

		Map<String, Integer> map = new HashMap<>(16);
		Set<String> largeTextPro = new HashSet<>(4);
		for (IDataEntityProperty pro : propertyCollection) {
			if (pro instanceof EntryProp) {
				list.add((EntryProp) pro);
				continue;
			}

			String name = pro.getName();
			String alias = pro.getAlias();
			if (StringUtils.isBlank(name)
					|| StringUtils.isBlank(alias)
					|| (ignoreFields.contains(name) && ignoreDbFields.contains(alias))) {
				continue;
			}

			if (pro instanceof MulBasedataProp) {
				mulBasedataPropList.add((MulBasedataProp) pro);
				continue;
			}

			String type = (pro.getPropertyType() != null) ? pro.getPropertyType().getSimpleName() : "";
			String displayName = (pro.getDisplayName() != null) ? pro.getDisplayName().toString() : "";

			int tagIdx = name.lastIndexOf("_tag");
			if (tagIdx >= 0 && largeTextPro.contains(name.substring(0, tagIdx))) {
				type = "largeText";
			}

			if (pro instanceof LargeTextProp) {
				largeTextPro.add(name);
			}

			propertyList = new ArrayList<>(16);

			propertyList.add(displayName);
			propertyList.add(name);
			propertyList.add(type);
			propertyList.add(alias);


			//F7属性
			boolean isF7Id = StringUtils.isBlank(displayName) && name.endsWith("_id");
			Integer idx = null;
			if (isF7Id) {
				//id属性合并到对应的基础资料属性上，只更新其类型
				idx = map.get(name.substring(0, name.lastIndexOf("_id")));
				if (idx == null) {
					continue;
				}
			}

			if (StringUtils.isNotBlank(pro.getTableGroup())) {
				String table_ext = String.format("%s_%s", tableName, pro.getTableGroup().toUpperCase(Locale.ENGLISH));
				//扩展表统一大写
				List<List<String>> newRes = resultMap.computeIfAbsent(table_ext, k -> new ArrayList<>(16));
				if (isF7Id && idx < newRes.size()) {
					newRes.get(idx).set(2, type);
				} else {
					newRes.add(propertyList);
					map.put(name, newRes.size() - 1);
				}
			} else {
				if (isF7Id && idx < resultList.size()) {
					resultList.get(idx).set(2, type);
				} else {
					resultList.add(propertyList);
					map.put(name, resultList.size() - 1);
				}
			}
		}

		for (EntryProp entryProp : list) {
			DataEntityPropertyCollection entryProperties = entryProp._collectionItemPropertyType.getProperties();

			//分录数据表
			if (StringUtils.isNotBlank(entryProp._collectionItemPropertyType.getAlias())) {
				SQLScriptScanHelper.buildDataEntityData(entryProperties, resultMap, entryProp._collectionItemPropertyType.getAlias(), entryProp._collectionItemPropertyType.getPrimaryKey());
			}
		}
		for (MulBasedataProp prop : mulBasedataPropList) {
			DataEntityPropertyCollection entryProperties = new DataEntityPropertyCollection(prop._collectionItemPropertyType.getProperties(), prop.getParent(), true);
			//多F7,需要创建中间表，手动添加一个主键属性
			entryProperties.add(primaryKey);

			//分录数据表
			if (StringUtils.isNotBlank(prop._collectionItemPropertyType.getAlias())) {
				SQLScriptScanHelper.buildDataEntityData(entryProperties, resultMap, prop._collectionItemPropertyType.getAlias(), prop._collectionItemPropertyType.getPrimaryKey());
			}
		}
	}

	//返回key为表名,value为表下存放的字段集合以及该字段定义脚本的所在位置
	private static Map<String, Map<String, String>> getCheckFiles(LinkedHashSet<String> sqlFiles, File sqlDir, LinkedHashMap<String, Set<String>> checkTables, boolean checkTableField, CheckToolParam checkToolParam) {
		Map<String, Map<String, String>> table2Columns = new HashMap<>(16);
		if (sqlFiles == null || sqlDir == null) {
			return table2Columns;
		}

		File[] files = sqlDir.listFiles();
		if (files == null) {
			return table2Columns;
		}

		//根据xml中的目录顺序，对检查脚本进行排序
		Map<String, Integer> sqlFile2Priority = new HashMap<>(sqlFiles.size());
		int priority = 1;
		for (String sqlFile : sqlFiles) {
			sqlFile2Priority.put(sqlFile, priority++);
		}
		Arrays.sort(files, (o1, o2) -> {
			Integer p1 = sqlFile2Priority.getOrDefault(o1.getName(), 0);
			Integer p2 = sqlFile2Priority.getOrDefault(o2.getName(), 0);
			return p1.compareTo(p2);
		});

		for (File file : files) {
			String fileName = file.getName();
			if (sqlFiles.contains(fileName)) {
				String detectEncode = detectEncoding(file.getPath());
				if (StandardCharsets.UTF_8.name().equals(detectEncode)) {
					for (String sql : loadSql(file, checkToolParam)) {
						Set<String> allTableName = checkTables.computeIfAbsent(fileName, k -> new HashSet<>(16));
						boolean isMultipleSql = isMultipleSql(sql);

						try {
							allTableName.addAll(getAllTableNameBySQL(fileName, sql, checkTableField, table2Columns, checkToolParam));
							if (isMultipleSql) {
								//脚本%1$s，执行SQL句末缺少分号，请检查脚本的正确性。
								String msg = String.format(ResManager.loadKDString("脚本%1$s，执行SQL句末缺少分号，请检查脚本的正确性。", "SQLScriptScanHelper_11", ISV, new Object[0]), fileName);
								CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
								checkLogEntity.setExceptionInfo(msg);
								checkLogEntity.setErrorType(SQLErrorTypeEnum.SQL_EXCEPTION.getValue());
								checkLogEntity.setSql(sql);
								checkLogEntity.setSqlName(fileName);
								checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
							}
						} catch (Exception exception) {
							//一段中含多条sql时，提示缺少分号；否则提示解析异常
							String msg = isMultipleSql ? String.format(ResManager.loadKDString("脚本%1$s，执行SQL句末缺少分号，请检查脚本的正确性。", "SQLScriptScanHelper_11", ISV, new Object[0]), fileName)
									: String.format(ResManager.loadKDString("脚本%1$s，解析异常：%2$s，请检查脚本的正确性。", "SQLScriptScanHelper_8", ISV, new Object[0]), fileName, exception.getMessage());
							CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
							checkLogEntity.setExceptionInfo(msg);
							checkLogEntity.setErrorType(SQLErrorTypeEnum.SQL_EXCEPTION.getValue());
							checkLogEntity.setSql(sql);
							checkLogEntity.setSqlName(fileName);
							checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
						}
					}
				} else {
					//脚本%1$s，文件编码格式为%2$s，请修改为标准的文件编码格式UTF_8。
					String msg = String.format(ResManager.loadKDString("脚本%1$s，文件编码格式为%2$s，请修改为标准的文件编码格式UTF_8。", "SQLScriptScanHelper_10", ISV, new Object[0]), fileName, detectEncode);
					CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
					checkLogEntity.setExceptionInfo(msg);
					checkLogEntity.setErrorType(SQLErrorTypeEnum.SQL_FILE_ENCODING_ERROR.getValue());
					checkLogEntity.setSqlName(fileName);
					checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
				}
				sqlFiles.remove(fileName);
			}
		}
		return table2Columns;
	}


	private static String detectEncoding(String filePath) {
		//优先检测UTF-8和GBK，都不匹配时再检测所有可用字符集
		Path path = Paths.get(filePath);
		String defaultEncode = detectDefaultEncoding(path);
		if ("Unsupported charset".equals(defaultEncode)) {
			Map<String, Charset> charsets = Charset.availableCharsets();
			defaultEncode = detectEncoding(path, charsets, Charset.defaultCharset().name());
		}
		return defaultEncode;
	}

	private static String detectDefaultEncoding(Path path) {
		Map<String, Charset> charsets = new LinkedHashMap<>(2);
		charsets.put(StandardCharsets.UTF_8.name(), StandardCharsets.UTF_8);
		charsets.put("GBK", Charset.forName("GBK"));

		return detectEncoding(path, charsets, "Unsupported charset");
	}

	private static String detectEncoding(Path path, Map<String, java.nio.charset.Charset> charsets, String defaultEncode) {
		for (Map.Entry<String, Charset> entry : charsets.entrySet()) {
			Charset charset = entry.getValue();
			try (BufferedReader reader = Files.newBufferedReader(path, charset)) {
				String line = reader.readLine();
				if (line != null) {
					return charset.name();
				}
			} catch (IOException ignore) {
				//解码失败时尝试下一个字符集
			}
		}
		return defaultEncode;
	}

	/**
	 * 当读取xml配置文件中的sql文件在存放脚本的文件夹中没有对应文件名时，做以下处理
	 */
	private static void addSqlLossErrorMsg(LinkedHashSet<String> sqls, CheckToolParam checkToolParam) {
		if (sqls == null) {
			return;
		}
		for (String sql : sqls) {
			//脚本%s在xml文件中已注册，但在脚本目录下未找到。
			String msg = String.format(ResManager.loadKDString("脚本%s在xml文件中已注册，但在脚本目录下未找到。", "SQLScriptScanHelper_9", ISV, new Object[0]), sql);
			CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
			checkLogEntity.setExceptionInfo(msg);
			checkLogEntity.setSqlName(sql);
			checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
		}
	}

	/*
	key为脚本分类（dbschema preinsdata），value为该分类下的所有脚本路径
	*/
	private static Map<String, LinkedHashSet<String>> readAppXmlFile(File file) {
		//有序集合
		Map<String, LinkedHashSet<String>> stringListMap = new HashMap<>();
		SAXReader reader = new SAXReader();
		try {
			//禁用DOCTYPE及外部实体
			reader.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

			Document document = reader.read(file);
			Element store = document.getRootElement();

			Iterator<Element> it = store.elementIterator();
			while (it.hasNext()) {
				Element element = it.next();
				String data = String.valueOf(element.getData());

				if (data.contains(SQLScriptScanHelper.dbSchema)) {
					data = data.replaceAll("dbschema/", "");
					Set<String> sqls = stringListMap.computeIfAbsent(SQLScriptScanHelper.dbSchema, k -> new LinkedHashSet<>());
					sqls.add(data);
				} else if (data.contains(SQLScriptScanHelper.preInsData)) {
					data = data.replaceAll("preinsdata/", "");
					LinkedHashSet<String> sqls = stringListMap.computeIfAbsent(SQLScriptScanHelper.preInsData, k -> new LinkedHashSet<>());
					sqls.add(data);
				}
			}
		} catch (Exception e) {
			SQLScriptScanHelper.log.error("metadataAndSqlCheck4GitBranch-readAppXmlFile-error.", e);
		}
		return stringListMap;
	}

	private static List<String> loadSql(File sqlFile, CheckToolParam checkToolParam) {
		List<String> sqlList = new ArrayList<>();
		StringBuilder sqlSb = new StringBuilder();
		try (InputStream sqlFileIn = new FileInputStream(sqlFile)) {
			byte[] buff = new byte[1024];
			int byteRead = 0;
			while ((byteRead = sqlFileIn.read(buff)) != -1) {
				sqlSb.append(new String(buff, 0, byteRead));
			}

			//移除注释
			String oriSQL = removeAllNote(sqlSb.toString());
			String[] sqlArr = oriSQL.split("(;\\s*\\r\\n)|(;\\s*\\n)");
			for (int i = 0; i < sqlArr.length; i++) {
				String sql = sqlArr[i];

				// 去除sql语句中的空白符\s，\r，\n
				if (sql.replaceAll("\\s*|\r|\n|\t", "").replace("\u200b", "").trim().equals("")) {
					continue;
				}
				sqlList.add(sql);

				//整个脚本只有一段sql且不含分号时，提示缺少分号
				if (sqlArr.length == 1 && !oriSQL.contains(";")) {
					//脚本%1$s，执行SQL句末缺少分号，请检查脚本的正确性。
					String msg = String.format(ResManager.loadKDString("脚本%1$s，执行SQL句末缺少分号，请检查脚本的正确性。", "SQLScriptScanHelper_11", ISV, new Object[0]), sqlFile.getName());
					CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
					checkLogEntity.setExceptionInfo(msg);
					checkLogEntity.setErrorType(SQLErrorTypeEnum.SQL_EXCEPTION.getValue());
					checkLogEntity.setSql(sql);
					checkLogEntity.setSqlName(sqlFile.getName());
					checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
				}
			}
		} catch (Exception ex) {
			SQLScriptScanHelper.log.error("metadataAndSqlCheck4GitBranch-loadSql-error.", ex);

			String msg = String.format(ResManager.loadKDString("脚本%1$s，解析异常：%2$s，请检查脚本的正确性。", "SQLScriptScanHelper_8", ISV, new Object[0]), sqlFile.getName(), ex.getMessage());
			CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
			checkLogEntity.setExceptionInfo(msg);
			checkLogEntity.setErrorType(SQLErrorTypeEnum.SQL_EXCEPTION.getValue());
			checkLogEntity.setSql(sqlSb.toString());
			checkLogEntity.setSqlName(sqlFile.getName());
			checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
		}
		return sqlList;
	}

	/**
	 * 移除注释，并去除BOM、将制表符替换为空格
	 */
	private static String removeAllNote(String sql) {
		//剔除多行注释
		sql = removeMultilineNote(sql);

		//剔除单行注释
		sql = sql.replaceAll("--.*", "").trim();

		//剔除BOM，制表符替换为空格
		return sql.replace("\ufeff", "").replace("\t", " ");
	}

	private static String removeMultilineNote(String sql) {
		int leftIdx = sql.indexOf("/*");
		int rightIdx = sql.indexOf("*/") + 1;

		while (leftIdx >= 0 && rightIdx > leftIdx) {
			String start;
			if (leftIdx > 0) {
				start = sql.substring(0, leftIdx);
			} else {
				start = "";
			}
			String end;
			if (rightIdx + 1 >= sql.length()) {
				end = "";
			} else {
				end = sql.substring(rightIdx + 1);
			}
			sql = start + end;

			leftIdx = sql.indexOf("/*");
			rightIdx = sql.indexOf("*/") + 1;
		}
		return sql;
	}

	// 返回sql中涉及的表名，不含KSQL_开头的表
	private static Set<String> getAllTableNameBySQL(String fileName, String sql, boolean checkTableField, Map<String, Map<String, String>> table2Columns, CheckToolParam checkToolParam) {
		// 获取SQL语句中所有的表名
		// 由KSQL_生成的创表语句无需进行语法校验
		Set<String> allTableName = new HashSet<>();

		// 去除sql语句中的空白符\s，\r，\n
		if (sql.trim().isEmpty() || sql.replaceAll("\\s*|\r|\n|\t", "").replace("\u200b", "").trim().isEmpty()) {
			return allTableName;
		}

		String oriSql = sql;
		//当前脚本中不全大写的表名
		Set<String> notUpperTables = new HashSet<>(2);
		//当前脚本中不全大写的字段
		Set<String> notUpperFields = new HashSet<>(4);

		SQLStatementParser parser = new MySqlStatementParser(sql);
		SQLStatement sqlStatement = parser.parseStatement();
		MySqlSchemaStatVisitor visitor = new MySqlSchemaStatVisitor();
		sqlStatement.accept(visitor);

		Map<TableStat.Name, TableStat> tables = visitor.getTables();
		// 获取到所有表名
		Set<String> tableNames = new HashSet<>(tables.size());
		//记录出现create table的表名
		Map<String, Boolean> iCreateTable = new HashMap<>(tables.size());
		for (Map.Entry<TableStat.Name, TableStat> entry : tables.entrySet()) {
			String tableName = entry.getKey().getName().toUpperCase(Locale.ENGLISH);
			if (tableName.startsWith(KSQL_PRE)) {
				//生成的脚本不在检查范围内
				continue;
			}
			tableNames.add(tableName);
			if (entry.getValue().getCreateCount() > 0) {
				iCreateTable.put(tableName, true);
			}
			//判断表名是否全大写
			if (!isUpperCase(entry.getKey().getName())) {
				notUpperTables.add(entry.getKey().getName());
			}
		}
		allTableName.addAll(tableNames);
		//保留原始大小写的sql，用于截取表名、字段名
		String notUpperSql = sql;
		//统一转大写，用于匹配关键字
		sql = sql.toUpperCase(Locale.ENGLISH);
		int idx = sql.indexOf("ALTER ");

		String sqlType = iCreateTable.isEmpty() ? "" : ResManager.loadKDString("创建数据表", "SQLScriptScanHelper_14", ISV, new Object[0]);
		Collection<TableStat.Column> columns;
		// 使用特殊函数mysql解析语法解析不到列名的时，标准sql和自定sql进行列补偿
		if (sql.contains(" P_ALTERCOLUMN ")) {

			columns = new ArrayList<>(1);

			idx = sql.indexOf(" P_ALTERCOLUMN ") + 15;
			sql = sql.substring(idx);
			notUpperSql = notUpperSql.substring(idx);
			String[] strs = notUpperSql.split(",");

			String tableName = strs[0].replaceAll("'", "").trim();
			String columnName = strs[1].replaceAll("'", "").trim();
			String dataType = strs[2].replaceAll("'", "").trim();

			idx = dataType.indexOf("(");
			if (idx >= 0) {
				dataType = dataType.substring(0, idx);
			}

			TableStat.Column column = new TableStat.Column(tableName, columnName);
			column.setDataType(dataType);
			columns.add(column);
			sqlType = ResManager.loadKDString("修改字段", "SQLScriptScanHelper_15", ISV, new Object[0]);
		} else if (idx >= 0 && !sql.contains(" INDEX ") && sql.contains(" TABLE ") && sql.contains(" ADD ")) {
			columns = new ArrayList<>(1);

			sql = sql.substring(idx);
			notUpperSql = notUpperSql.substring(idx);
			int start = sql.indexOf(" TABLE ");
			int end = sql.indexOf(" ADD ");

			String tableName = notUpperSql.substring(start + 6, end).trim();

			Object[] r = getDataType(sql);
			String dataType = (String) r[0];
			String columnName = notUpperSql.substring(end + 5, (int) r[1]).replace("(", "").trim();

			TableStat.Column column = new TableStat.Column(tableName, columnName);
			column.setDataType(dataType);
			columns.add(column);

			sqlType = ResManager.loadKDString("新增字段", "SQLScriptScanHelper_16", ISV, new Object[0]);
		} else if (sql.contains(" P_ALTERPK ")) {
			columns = new ArrayList<>(1);

			idx = sql.indexOf(" P_ALTERPK ") + 11;
			sql = sql.substring(idx);
			notUpperSql = notUpperSql.substring(idx);
			String[] strs = notUpperSql.split(",");

			String tableName = strs[1].replaceAll("'", "").trim();
			String dataType = strs[2].replaceAll("'", "").trim();

			//加入主键自定义的特征值
			TableStat.Column column = new TableStat.Column(tableName, "P_ALTERPK");
			column.setDataType(dataType);
			columns.add(column);

			sqlType = ResManager.loadKDString("创建主键索引", "SQLScriptScanHelper_17", ISV, new Object[0]);
		} else {
			columns = visitor.getColumns();
		}

		//不允许预置脚本中创建指定类型的数据表
		if (!checkTableField && StringUtils.isNotBlank(sqlType)) {
			String msg = String.format(ResManager.loadKDString("脚本preinsdata/%1$s，不允许预置脚本文件夹（preinsdata）存在%2$s的脚本，请调整脚本文件位置。", "SQLScriptScanHelper_13", ISV, new Object[0]), fileName, sqlType);
			CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
			checkLogEntity.setExceptionInfo(msg);
			checkLogEntity.setErrorType(SQLErrorTypeEnum.SQL_EXCEPTION.getValue());
			checkLogEntity.setSql(oriSql);
			checkLogEntity.setSqlName(fileName);
			checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
		}


		for (TableStat.Column column : columns) {
			if (column.getName() == null
					|| column.getTable() == null
					|| column.getDataType() == null) {
				continue;
			}

			String columnName = column.getName().toUpperCase(Locale.ENGLISH);
			String tableName = column.getTable().toUpperCase(Locale.ENGLISH);
			String dataType = column.getDataType().toUpperCase(Locale.ENGLISH);
			if (!tableNames.contains(tableName)) {
				continue;
			}


			if (!isUpperCase(column.getName())) {
				notUpperFields.add(column.getName());
			}
			if (!isUpperCase(column.getTable())) {
				notUpperTables.add(column.getTable());
			}

			if (checkTableField) {
				Map<String, String> fields = table2Columns.computeIfAbsent(tableName, k -> new HashMap<>(16));
				fields.put(columnName, String.format("%s\u0001%s", fileName, dataType));

				if (column.isPrimaryKey()) {
					//表，字段
					fields.put("P_ALTERPK", columnName);
				}

				//建表语句中定义主键时，解析主键字段
				if (iCreateTable.getOrDefault(tableName, false) && !fields.containsKey("P_ALTERPK")) {
					//缺陷，CONSTRAINT、PRIMARY、KEY重复的情况且为CREATE建表语句，会错误解析
					if (sql.contains("CONSTRAINT ") && sql.contains(" PRIMARY ") && sql.contains(" KEY ")) {
						String str = sql.substring(sql.indexOf("KEY ") + 4);
						str = str.replaceAll("CLUSTERED ", "");
						int i = str.indexOf(")");
						if (i >= 0) {
							str = str.substring(0, i);
						}
						str = str.replaceAll("\\(", "");
						str = str.replaceAll("\\)", "").trim();
						fields.put("P_ALTERPK", str);
					}
				}
			}
		}

		if ((checkTableField || StringUtils.isNotBlank(sqlType)) && (!notUpperFields.isEmpty() || !notUpperTables.isEmpty())) {
			Map<String, Object> notUpperInfo = new HashMap<>(4);

			notUpperInfo.put("sql", oriSql);
			notUpperInfo.put("table", notUpperTables);
			notUpperInfo.put("field", notUpperFields);
			notUpperInfo.put("fileDir", checkTableField ? SQLScriptScanHelper.dbSchema : SQLScriptScanHelper.preInsData);

			List<Map<String, Object>> notUpperInfos = checkToolParam.getFile2NotUpperInfo().computeIfAbsent(fileName, k -> new ArrayList<>(7));
			notUpperInfos.add(notUpperInfo);
		}
		return allTableName;
	}

	private static boolean isUpperCase(String str) {
		return StringUtils.isBlank(str) || str.equals(str.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * 判断sql字符串中是否存在多个sql
	 */
	private static boolean isMultipleSql(String sql) {
		sql = sql.toUpperCase(Locale.ENGLISH);

		Set<String> keyWords = new HashSet<>(4);
		keyWords.add(" P_ALTERPK ");
		keyWords.add(" INDEX ");
		keyWords.add(" TABLE ");
		keyWords.add(" P_ALTERCOLUMN ");
		keyWords.add("DELETE ");
		keyWords.add("INSERT ");
		keyWords.add("UPDATE ");

		int count = 0;
		for (String key : keyWords) {
			count += countSubstringOccurrences(sql, key);
			if (count > 1) {
				break;
			}
		}

		return count > 1;
	}

	private static int countSubstringOccurrences(String str, String subStr) {
		int count = 0;

		boolean isBlankStart = subStr.startsWith(" ");
		int index = 0;
		while ((index = str.indexOf(subStr, index)) != -1) {
			if (!isBlankStart && index > 0) {
				char c = str.charAt(index - 1);
				if (!Character.isLetter(c)) {
					count++;
				}
			} else {
				count++;
			}
			index += subStr.length();
		}

		return count;
	}

	private static Object[] getDataType(String s) {
		Object[] result = new Object[2];
		if (s.contains(" NVARCHAR(")) {
			result[0] = "NVARCHAR";
			result[1] = s.indexOf(" NVARCHAR(");
		} else if (s.contains(" VARCHAR(")) {
			result[0] = "VARCHAR";
			result[1] = s.indexOf(" VARCHAR(");
		} else if (s.contains(" BIGINT")) {
			result[0] = "BIGINT";
			result[1] = s.indexOf(" BIGINT");
		} else if (s.contains(" INT")) {
			result[0] = "INT";
			result[1] = s.indexOf(" INT");
		} else if (s.contains(" NCLOB")) {
			result[0] = "NCLOB";
			result[1] = s.indexOf(" NCLOB");
		} else if (s.contains(" BLOB ")) {
			result[0] = "BLOB";
			result[1] = s.indexOf(" BLOB");
		} else if (s.contains(" DECIMAL(")) {
			result[0] = "DECIMAL";
			result[1] = s.indexOf(" DECIMAL(");
		} else if (s.contains(" CHAR(")) {
			result[0] = "CHAR";
			result[1] = s.indexOf(" CHAR(");
		} else if (s.contains(" DATETIME")) {
			result[0] = "DATETIME";
			result[1] = s.indexOf(" DATETIME");
		} else {
			throw new RuntimeException(String.format("unimplement data type:%s.", s));
		}
		return result;
	}

	/*
	DATETIME 时间、日期
	NVARCHAR 字符串
	INT 整型
	DECIMAL 数量字段
	*/
	private static Set<String> toDataType(String type, boolean is_ignore_comp_field) {
		Set<String> types = new HashSet<>(2);
		if (StringUtils.equalsIgnoreCase("long", type) || StringUtils.equalsIgnoreCase("DynamicObject", type)) {
			types.add("BIGINT");
		} else if (StringUtils.equalsIgnoreCase("int", type) || StringUtils.equalsIgnoreCase("Integer", type)) {
			types.add("INT");
			if (is_ignore_comp_field) {
				types.add("BIGINT");
				types.add("DECIMAL");
			}
		} else if (StringUtils.equalsIgnoreCase("BigDecimal", type) || StringUtils.equalsIgnoreCase("Double", type)) {
			types.add("DECIMAL");
		} else if (StringUtils.equalsIgnoreCase("largeText", type)) {
			types.add("NCLOB");
		} else if (StringUtils.equalsIgnoreCase("String", type) || StringUtils.equalsIgnoreCase("ILocaleString", type)) {
			//兼容复合字段类型
			types.add("NVARCHAR");
			types.add("VARCHAR");
			if (is_ignore_comp_field) {
				types.add("NCLOB");
				types.add("CHAR");
			}
		} else if (StringUtils.equalsIgnoreCase("Date", type) || StringUtils.equalsIgnoreCase("Timestamp", type)) {
			types.add("DATETIME");
		} else if (StringUtils.equalsIgnoreCase("Boolean", type)) {
			types.add("CHAR");
			if (is_ignore_comp_field) {
				types.add("NVARCHAR");
				types.add("VARCHAR");
			}
		}
		return types;
	}
}
