/*
 * Stand-in for the update prompt library's UI settings (the library is not served here):
 * only the setters the app calls. Read by the stand-in update.UpdateAppUtils.
 */
package model;

public class UiConfig {

    String uiType;
    Integer updateBtnBgRes;
    Integer updateLogoImgRes;
    Integer contentTextColor;

    public void setUiType(String uiType) {
        this.uiType = uiType;
    }

    public void setUpdateBtnBgRes(Integer updateBtnBgRes) {
        this.updateBtnBgRes = updateBtnBgRes;
    }

    public void setUpdateLogoImgRes(Integer updateLogoImgRes) {
        this.updateLogoImgRes = updateLogoImgRes;
    }

    public void setContentTextColor(Integer contentTextColor) {
        this.contentTextColor = contentTextColor;
    }

    public Integer getUpdateBtnBgRes() {
        return updateBtnBgRes;
    }

    public Integer getUpdateLogoImgRes() {
        return updateLogoImgRes;
    }

    public Integer getContentTextColor() {
        return contentTextColor;
    }
}
