/* Stand-in for the host platform's FileServiceFactory: the attachment file service over the folder of setting fileservice.dir. */
package kd.bos.fileservice;

import java.nio.file.Paths;

import kd.bos.stub.Db;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService(Paths.get(Db.setting("fileservice.dir",
                Paths.get(System.getProperty("java.io.tmpdir"), "kd-attachments").toString())).toAbsolutePath().normalize());
    }
}
