-- 资源检查参数设置 (msplan_rc_paramset) 预置数据：ResourceCheckConsts.KEY_PARAMDEFID，不走批量计算，无执行队列
INSERT INTO t_msplan_rc_paramset (fid, fisbatchcompute, fexecqueue) VALUES (1961740036764381184, '0', '');
