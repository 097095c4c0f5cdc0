/*
 * Stand-in for the update prompt library's update settings (the library is not served here):
 * only the setters the app calls. Read by the stand-in update.UpdateAppUtils.
 */
package model;

public class UpdateConfig {

    boolean checkWifi;
    boolean needCheckMd5;
    boolean force;
    int downloadBy;

    public void setCheckWifi(boolean checkWifi) {
        this.checkWifi = checkWifi;
    }

    public void setNeedCheckMd5(boolean needCheckMd5) {
        this.needCheckMd5 = needCheckMd5;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setDownloadBy(int downloadBy) {
        this.downloadBy = downloadBy;
    }

    public boolean isForce() {
        return force;
    }
}
