<DeployAppMetadata><DesignMetas><DesignAppMeta><Number>msplan</Number><BizappId>APP-MSPLAN</BizappId></DesignAppMeta><DesignAppMetaL><Name>计划</Name></DesignAppMetaL></DesignMetas></DeployAppMetadata>
