package cn.drasatra.uniplugin.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the screens that need storage permissions. The subclass checks them in its onCreate
 * (checkPermissions), asks for them (requestPermissions) and builds the screen once they are
 * granted (initActivity); a denial leads to the explanation dialog, which asks again, or to the
 * settings dialog, which opens the app's system settings.
 */
public abstract class BasePermissionActivity extends AppCompatActivity {
    protected RxPermissions rxPermissions;
    protected CompositeDisposable compositeDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rxPermissions = new RxPermissions(this);
        compositeDisposable = new CompositeDisposable();
    }

    /** True when every permission the screen needs is granted. */
    protected abstract boolean checkPermissions();

    /** Asks for the permissions; on grant calls initActivity(). */
    protected abstract void requestPermissions();

    /** Builds the screen; runs once the permissions are granted. */
    protected abstract void initActivity();

    /** A denial that may be asked again: explain, then ask again or leave. */
    protected void showPermissionExplanationDialog() {
        new AlertDialog.Builder(this)
                .setTitle("权限使用说明")
                .setMessage("需要存储权限才能读取和保存您的视频/图片素材")
                .setPositiveButton("重新授权", (dialog, which) -> requestPermissions())
                .setNegativeButton("退出", (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    /** A permanent denial: open the app's settings page, or leave. */
    protected void showSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("权限被拒绝")
                .setMessage("请在设置中开启存储权限后重试")
                .setPositiveButton("去设置", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                    finish();
                })
                .setNegativeButton("退出", (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onDestroy() {
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
        super.onDestroy();
    }
}
