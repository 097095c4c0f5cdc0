/*
 * Stand-in for the update prompt library (not served here). It shows the update content in a
 * dialog on the main thread; its update button hands the APK URL to a browser (download mode 258),
 * and a forced update can't be dismissed. No download, MD5 or Wi-Fi check of its own.
 */
package update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import model.UiConfig;
import model.UpdateConfig;

public class UpdateAppUtils {

    private static final UpdateAppUtils INSTANCE = new UpdateAppUtils();

    private Context context;
    private String apkUrl;
    private String updateContent;
    private UiConfig uiConfig;
    private UpdateConfig updateConfig;

    public static UpdateAppUtils getInstance() {
        return INSTANCE;
    }

    public UpdateAppUtils init(Context context) {
        this.context = context;
        return this;
    }

    public UpdateAppUtils apkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public UpdateAppUtils updateContent(String updateContent) {
        this.updateContent = updateContent;
        return this;
    }

    public UpdateAppUtils uiConfig(UiConfig uiConfig) {
        this.uiConfig = uiConfig;
        return this;
    }

    public UpdateAppUtils updateConfig(UpdateConfig updateConfig) {
        this.updateConfig = updateConfig;
        return this;
    }

    public void update() {
        final Context ctx = context;
        final String url = apkUrl;
        final String content = updateContent;
        final UiConfig ui = uiConfig;
        final boolean force = updateConfig.isForce();
        new Handler(Looper.getMainLooper()).post(() -> {
            TextView text = new TextView(ctx);
            text.setPadding(48, 24, 48, 0);
            text.setText(content);
            text.setTextColor(ctx.getColor(ui.getContentTextColor()));
            // The uiType set on UiConfig is never read, so every style shows the same AlertDialog,
            // while the library picks its dialog layout from uiType.
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                    .setTitle("发现新版本")
                    .setIcon(ui.getUpdateLogoImgRes())
                    .setView(text)
                    .setCancelable(!force)
                    .setPositiveButton("立即更新", (dialog, which) ->
                            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
            if (!force) {
                builder.setNegativeButton("暂不更新", null);
            }
            AlertDialog dialog = builder.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(ctx.getColor(ui.getUpdateBtnBgRes()));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
        });
    }
}
