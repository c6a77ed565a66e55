package common.app.core.net;

/**
 * The app's image settings: package for shared files, folder and file-name prefix for saved
 * images, and whether the comment screen is on.
 */
public class ImageConfig {

    private final String packageName;
    private final String folder;
    private final String imagePrefix;
    private final CommentConfig commentConfig = new CommentConfig();

    public ImageConfig(String packageName, String folder, String imagePrefix) {
        this.packageName = packageName;
        this.folder = folder;
        this.imagePrefix = imagePrefix;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getFolder() {
        return folder;
    }

    public String getImagePrefix() {
        return imagePrefix;
    }

    public CommentConfig getCommentConfig() {
        return commentConfig;
    }

    /**
     * Comments are on in this app.
     */
    public static class CommentConfig {

        public boolean isDisabled() {
            return false;
        }
    }
}
