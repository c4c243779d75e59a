/*
 * Collects metadata file locations from folders and zip archives, reads their text, downloads a
 * metadata zip over HTTP and prepares the working folders. getFileList gathers absolute paths
 * recursively. getCompareFile sorts those paths by base name into two caller-owned maps, the app
 * map and the other-metadata map, recording them as side 1 or side 2. getAppNumber then reads each
 * app file through getFileContent and readContent. downLoadFile, createFilePath, createLastZipPath
 * and deleteFile each work on their own paths, and the only state the methods share is the logger.
 */
package kd.mpscmm.msplan.mservice.service.metadatascan.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileUtils {

    /**
     * Shared by every static method; most failures here are logged and turned into a null or empty
     * result instead of being thrown.
     */
    private static final Log logger = LogFactory.getLog(FileUtils.class);

    /**
     * 获取指定文件指定文件下的所有文件路径
     * 递归查询文件中的目录
     **/
    public static List<String> getFileList(String path){
        // The list grows through recursion: each subdirectory returns its own descendants, which
        // are appended. For a folder holding x.dym and a subfolder b with y.app, the result is the
        // absolute paths of x.dym and b/y.app, in listFiles order. A path that does not exist
        // gives an empty list.
        List<String> list = new ArrayList<>(10);
        File file = new File(path);
        if(file.exists()){
            //返回目录下文件数组
            File[] files = file.listFiles();
            assert files != null;
            for(File child:files){
                if(child.isDirectory()){//为true说明是目录
                    list.addAll(getFileList(child.getAbsolutePath()));//继续递归
                }else{
                    list.add(child.getAbsolutePath());
                }
            }
        }
        return list;
    }

    /**
     * 业务操作路径下所有文件
     */
    public static void getCompareFile(Map<String, Map<String, Object>> mapValidCheckFileInfo, Map<String, Map<String, Object>> appFile, List<String> fileList, int type) {

        //验证文件类型集合
        List<String> fileSuffix = new ArrayList<>(3);
        // The suffix test uses List.contains, so it is case-sensitive; only the app check below
        // ignores case.
        fileSuffix.add("dym");
        fileSuffix.add("dymx");
        fileSuffix.add("app");

        for (String filePath : fileList) {
            File file = new File(filePath);
            String fileName = file.getName();
            // Files without a dot in their name have no type and are skipped.
            if (fileName.lastIndexOf(".") < 0) {
                continue;
            }
            // For "order.dymx", fileType is "dymx" and name is "order". On a bare file name
            // lastIndexOf("/") is -1, so name starts at index 0.
            String fileType = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
            String name = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));
            if (fileSuffix.contains(fileType)) {
                if (fileType.equalsIgnoreCase("app")) {
                    // The base name is the key that pairs files across the two calls. A second
                    // file with the same name on the same side overwrites the earlier path.
                    Map<String, Object> mapAppTemp = appFile.computeIfAbsent(name, k -> new HashMap<>());
                    // type selects the side: 1 fills path1, 2 fills path2. Any other value still
                    // creates the empty inner map but stores nothing.
                    if (type == 1) {
                        mapAppTemp.put("path1", filePath);
                    } else if (type == 2) {
                        mapAppTemp.put("path2", filePath);
                    }
                    continue;
                }
                Map<String, Object> mapTemp = mapValidCheckFileInfo.computeIfAbsent(name, k -> new HashMap<>());
                if (type == 1) {
                    mapTemp.put("path1", filePath);
                } else if (type == 2) {
                    mapTemp.put("path2", filePath);
                }
                // Skips the zip branch, because a matched suffix can never be "zip".
                continue;
            }

            //zip类型需解压 取出zip中内容
            if(fileType.equalsIgnoreCase("zip")){
                InputStream in = null;
                ZipInputStream zipIn = null;
                ZipEntry zipEntry = null;
                try {
                    in = new FileInputStream(file);
                    zipIn = new ZipInputStream(in);
                    zipEntry = zipIn.getNextEntry();
                    // A null first entry covers both an empty archive and a stream that could not
                    // be read as a zip; either way only an error is logged.
                    if (zipEntry == null) {
                        logger.error("解析文件异常：" + filePath);
                    } else {
                        while (null != zipEntry) {
                            //循环遍历本层所有元素
                            if (!zipEntry.isDirectory() && zipEntry.getName().lastIndexOf(".") >= 0) {
                                String zipfileName = zipEntry.getName();
                                String zipfileType = zipfileName.substring(zipfileName.lastIndexOf(".") + 1, zipfileName.length());
                                // Reuses name. An entry "meta/bill/order.dym" gives the key
                                // "order", so entries are paired by base name whatever folder they
                                // sit in.
                                name = zipfileName.substring(zipfileName.lastIndexOf("/") + 1, zipfileName.lastIndexOf("."));
                                //验证文件内的文件
                                if (fileSuffix.contains(zipfileType)) {
                                    if (zipfileType.equalsIgnoreCase("app")) {//app文件单独存放
                                        Map<String, Object> mapAppTemp = appFile.computeIfAbsent(name, k -> new HashMap<>());
                                        if (type == 1) {
                                            mapAppTemp.put("path1", filePath);
                                            mapAppTemp.put("subpath1", zipfileName);
                                        } else if (type == 2) {
                                            mapAppTemp.put("path2", filePath);
                                            mapAppTemp.put("subpath2", zipfileName);
                                        }
                                    } else {
                                        Map<String, Object> mapTemp = mapValidCheckFileInfo.computeIfAbsent(name, k -> new HashMap<>());
                                        if (type == 1) {
                                            mapTemp.put("path1", filePath);
                                            mapTemp.put("subpath1", zipfileName);
                                        } else if (type == 2) {
                                            mapTemp.put("path2", filePath);
                                            mapTemp.put("subpath2", zipfileName);
                                        }
                                    }
                                }
                            }
                            zipEntry = zipIn.getNextEntry();//移动到下一个元素
                        }
                    }
                } catch (FileNotFoundException e) {
                    logger.error("getCompareFile1", e);
                } catch (IOException e) {
                    logger.error("getCompareFile2", e);
                } finally {
                    // Both streams are closed in finally whether or not reading failed, and each
                    // close error is logged separately.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                    if (zipIn != null) {
                        try {
                            zipIn.close();
                        } catch (IOException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
            }
        }

    }

    /**
     * 读取文件内容
     */
    public static String getFileContent(String path, String subPath) {
        // With a non-blank subPath, path is opened as a zip and only that entry is read. Otherwise
        // path is read as a plain file. If both are blank, or an IOException occurs, null is
        // returned.
        String dym = null;
        if (!StringUtils.isBlank(subPath)) {
            //zip类型：取得内容输入流
            File zip = new File(path);
            // try-with-resources closes the entry stream and then the ZipFile, so readContent does
            // not need to close anything.
            try (ZipFile zipFile = new ZipFile(zip);
                 InputStream zipInputStream = zipFile.getInputStream(zipFile.getEntry(subPath))) {
                dym = readContent(zipInputStream);
            } catch (IOException e) {
                logger.error("getFileContent1 " + e);
            }
        } else if (!StringUtils.isBlank(path)) {
            //dym类型：取得内容输入流
            File zip = new File(path);
            try (InputStream fInput = new FileInputStream(zip)) {
                dym = readContent(fInput);
            } catch (IOException e) {
                logger.error("getFileContent2 " + e);
            }
        }
        return dym;
    }

    /**
     * 读取文件内容
     */
    public static String readContent(InputStream zipIn) throws IOException {
        // The bytes are gathered in memory and decoded as UTF-8 once at the end. A multi-byte
        // character split across two 1024-byte reads is therefore still decoded correctly.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 only at end of stream. The stream is left open, because the caller owns
        // it.
        while ((length = zipIn.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString("UTF-8");
    }

    /**
     * 获取 appId, appNumber
     */
    public static Map<String, String> getAppNumber(
            Map<String, Map<String, Object>> appFile) {
        // LinkedHashMap keeps the order in which appFile iterates, and it is sized to the number
        // of app files.
        Map<String, String> appInfo = new LinkedHashMap<>(appFile.size());
        for (Map.Entry<String, Map<String, Object>> entry : appFile.entrySet()) {
            // Side 1 is used whenever path1 is set. Otherwise side 2 is read instead.
            String path = (String) entry.getValue().get("path1");
            String subpath = (String) entry.getValue().get("subpath1");
            if (path == null) {
                path = (String) entry.getValue().get("path2");
                subpath = (String) entry.getValue().get("subpath2");
            }
            // subpath is taken from the same side as path, so a zip-held app is read from its
            // entry and a plain file is read directly.
            String appContent = getFileContent(path, subpath);
            // The result maps each app id to the file's base name. If two app files carry the same
            // id, the later one's name replaces the earlier.
            String appId = MetadataSerializerUtils.getAppId(appContent);
            //key=appId, value=appNumber
            appInfo.put(appId,entry.getKey());
        }
        return appInfo;
    }

    /**
     * 下载zip地址,文件到指定
     */
    public static String downLoadFile(String zipUrl, String fileDir, Map<String, String> error) {
        // Returns the downloaded file name on success and null on any failure. Only a "Not Found"
        // status also writes "msg" = "error" into the caller's map.
        logger.info("开始下载zip包,地址为: " + zipUrl);
        long start = System.currentTimeMillis();
        BufferedInputStream ins = null;
        OutputStream out = null;
        String name = null;
        try {
            // 统一资源
            URL url = new URL(zipUrl);
            // 连接类的父类，抽象类
            URLConnection urlConnection = url.openConnection();
            urlConnection.setDoOutput(true); //设置是否向httpUrlConnection输出
            urlConnection.setDoInput(true); //设置是否从httpUrlConnection读入
            urlConnection.setUseCaches(false); //设置是否使用缓存
            // Read timeout of 10 seconds per blocking read.
            urlConnection.setReadTimeout(10000);
            // http的连接类
            HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
            // Header field 0 is the HTTP status line, e.g. "HTTP/1.1 404 Not Found", so a 404
            // response is detected by its text ending.
            String headerField = httpURLConnection.getHeaderField(0);
            logger.info("headerField： " + headerField);
            if (headerField.endsWith("Not Found")) { //文件不存在,停止扫描
                error.put("msg", "error");
                logger.info("元数据包不存在，停止扫描");
                return null;
            }
            //设置超时间为5秒
            httpURLConnection.setConnectTimeout(5000);
            //连接
            httpURLConnection.connect();
            // 得到输入流
            ins = new BufferedInputStream(httpURLConnection.getInputStream());
            //提取文件名
            String[] split = zipUrl.trim().split("/");
            // The file name is the last URL segment: a URL ending in /pkg/meta.zip gives
            // "meta.zip".
            name = split[split.length - 1];
            // Create the output stream to disk.
            String path = fileDir + File.separator + name;
            File file = new File(path);
            // Creates fileDir, with any missing parents, before the file is opened.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // FileOutputStream replaces any existing file of the same name.
            out = new FileOutputStream(file);
            int len = 0;
            byte[] buf = new byte[2048];
            // Copies in 2048-byte chunks until the response stream ends.
            while ((len = ins.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            long end = System.currentTimeMillis();
            // Integer division logs whole seconds: 2500 ms is logged as 2 s.
            logger.info("zip包下载完成，耗时： " + (end - start) / 1000 + " s");

        } catch (Exception e) {
            // Any other failure is logged and null is returned.
            logger.error(e.getMessage());
            // Cleared so that the caller gets null whenever any step failed, including a partly
            // written file.
            name = null;
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    logger.error("downLoadFile()-ins", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error("downLoadFile()-out", e);
                }
            }
        }
        return name;
    }

    /**
     * 创建metaScan文件夹
     *
     */
    public static String createFilePath(String dir) throws IOException {
        // "../" is resolved against the process working directory, and getCanonicalPath may throw
        // IOException, which is passed to the caller.
        File file = new File("../");//当前工作目录的上级目录
        String metaPath = null;
        String parentPath = file.getCanonicalPath();//返回此抽象路经名的规范路径名字符串
        logger.info("parentPath路径为： " + parentPath);
        // With the working directory /opt/app/bin and dir "x", metaPath becomes
        // /opt/app/metascan/data/x.
        metaPath = parentPath + File.separator + "metascan" + File.separator + "data" + File.separator + dir;
        logger.info("metaPath路径为： " + metaPath);
        // Two subfolders, named "baseline" and "last", are created under metaPath, but only
        // metaPath itself is returned.
        String lastPath = metaPath + File.separator + "baseline";
        String basePath = metaPath + File.separator + "last";
        File lastDir = new File(lastPath);
        File baseDir = new File(basePath);
        if (!lastDir.exists()) {
            // A failed mkdirs is only logged, so the returned path may not exist.
            if (!lastDir.mkdirs()) {
                logger.error("创建last文件夹失败");
            }
        }
        if (!baseDir.exists()) {
            if (!baseDir.mkdirs()) {
                logger.error("创建baseline文件夹失败");
            }
        }
        return metaPath;
    }
    
    /**
     * 创建补丁包zip文件夹位置
     */
    public static String createLastZipPath() throws IOException {
        // Same base as createFilePath, but with the fixed folder name "zip" in place of the
        // caller's dir.
        File file = new File("../");//当前工作目录的上级目录
        String metaPath = null;
        String parentPath = file.getCanonicalPath();//返回此抽象路经名的规范路径名字符串
        logger.info("补丁包parentPath路径为： " + parentPath);
        metaPath = parentPath + File.separator + "metascan" + File.separator + "data" + File.separator + "zip";
        logger.info("补丁包路径为： " + metaPath);
        File zipPath = new File(metaPath);
        // Creates the folder only when it is missing. A mkdirs failure is logged, and the path is
        // still returned.
        if (!zipPath.exists()) {
            if (!zipPath.mkdirs()) {
                logger.error("创建补丁包zipPath文件夹失败");
            }
        }
        return metaPath;
    }


    /**
     * Deletes a single path. File.delete removes only files or empty directories, and a failed
     * delete is silent.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            boolean deleted = file.delete();
            if (deleted) {
                logger.info("删除yaml文件夹成功");
            }
        }
    }
}
