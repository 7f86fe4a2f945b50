// Stand-in for the host platform's kd.bos.fileservice.FileServiceFactory: the attachment and image file services (folders of standin.files.FileStore).
package kd.bos.fileservice;

import standin.files.StoreFileService;

public final class FileServiceFactory {
    private static final FileService ATTACHMENT = new StoreFileService(standin.files.FileStore.ATTACHMENT);
    private static final FileService IMAGE = new StoreFileService(standin.files.FileStore.IMAGE);

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    public static FileService getImageFileService() {
        return IMAGE;
    }
}
