/*
 * Runs a registration screen. The register button checks the four text fields and sends a
 * TUserInfo through NetInterface while a wait dialog shows. The NetManager callbacks then close
 * that dialog and parse the XML reply. A zero result code stores the entered user on SkywalkerApp,
 * marks it logged in, and sets dlg_state to 1, so dismissing the success alert finishes the
 * activity. Any other code shows a failure alert, and the login button switches to LoginActivity
 * instead.
 */
package com.talrimex.skywalker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talrimex.skywalker.net.NetInterface;
import com.talrimex.skywalker.net.NetManager;
import com.talrimex.skywalker.net.NetXMLParse;
import com.talrimex.skywalker.net.TUserInfo;

public class RegisterActivity extends Activity implements View.OnClickListener, NetManager.OnDownloadMsg, WaitDialogUtil.OnDlgCancelListener, ViewUtils.OnAlertDlgCancelListener {
    private static final String TAG = "RegisterActivity";
    private Button btn_login;
    private Button btn_register;
    private EditText et_email;
    private EditText et_phone;
    private EditText et_pwd;
    private EditText et_re_pwd;
    private NetInterface http;
    private ViewUtils utils;
    private WaitDialogUtil waitDlg;
    /**
     * 0 means dismissing an alert does nothing more; 1 is set only after a successful registration
     * so the next dismissal closes the screen, and onAlertDlgCancel resets it to 0 either way.
     */
    private int dlg_state = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window settings must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.register);
        this.et_re_pwd = (EditText) findViewById(R.id.et_re_pwd);
        this.et_pwd = (EditText) findViewById(R.id.et_pwd);
        this.et_email = (EditText) findViewById(R.id.et_email);
        this.et_phone = (EditText) findViewById(R.id.et_phone);
        this.btn_login = (Button) findViewById(R.id.btn_login);
        this.btn_register = (Button) findViewById(R.id.btn_register);
        this.btn_login.setOnClickListener(this);
        this.btn_register.setOnClickListener(this);
        this.http = new NetInterface(this);
        this.waitDlg = new WaitDialogUtil(this, this);
        this.utils = new ViewUtils(this, this);
        this.dlg_state = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both download callbacks check waitDlg for null, so a reply arriving after destruction
        // skips the dialog step.
        this.waitDlg = null;
        this.utils = null;
        if (this.http != null) {
            this.http.Cancel();
        }
        this.http = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            login();
        } else if (v.getId() == R.id.btn_register) {
            register();
        }
    }

    private void login() {
        Intent intent = new Intent(this, LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("from_state", false);
        intent.putExtras(bundle);
        startActivity(intent);
        // Finishing after startActivity takes the registration screen off the back stack, so Back
        // from login does not return here.
        finish();
    }

    private void gotoMainActivity() {
        // Only finishes this activity, so whatever screen lies beneath it in the back stack shows
        // again.
        finish();
    }

    private void register() {
        String re_pwd = this.et_re_pwd.getText().toString();
        String pwd = this.et_pwd.getText().toString();
        String email = this.et_email.getText().toString();
        String phone = this.et_phone.getText().toString();
        // Checks run in this order and stop at the first failure: network, email, password,
        // confirmation, phone; for example, an empty email with mismatched passwords shows only
        // the email prompt.
        if (this.http == null || !NetInterface.isNetworkAvailable(this)) {
            this.utils.showNetworkErr();
        } else if (email == null || email.length() <= 0) {
            this.utils.showToast(getResources().getString(R.string.prompt_email_not_empty), Toast.LENGTH_LONG);
        } else if (pwd == null || pwd.length() <= 0) {
            this.utils.showToast(getResources().getString(R.string.prompt_pwd_not_empty), Toast.LENGTH_LONG);
        } else if (!pwd.equals(re_pwd)) {
            this.utils.showToast(getResources().getString(R.string.prompt_not_equal_pwd), Toast.LENGTH_LONG);
        } else if (phone == null || phone.length() <= 0) {
            this.utils.showToast(getResources().getString(R.string.prompt_phone_not_empty), Toast.LENGTH_LONG);
        } else {
            TUserInfo info = new TUserInfo();
            info.rePwd = re_pwd;
            info.password = pwd;
            info.phone = phone;
            info.email = email;
            // The request is sent before the wait dialog opens, and the reply comes back through
            // onDownloadComplete or onDownloadError.
            this.http.SFUserRegister(info);
            this.waitDlg.showWaitDialog(getResources().getString(R.string.net_is_register));
        }
    }

    @Override
    public void onDownloadComplete(NetManager nm, Object result) {
        if (this.waitDlg != null) {
            this.waitDlg.closeWaitDialog();
        }
        // The reply object is treated as XML text and handled by its string form.
        loadRegisterResult(result.toString());
    }

    @Override
    public void onDownloadConnect(NetManager nm) {
    }

    @Override
    public void onDownloadError(NetManager nm, Exception exception) {
        if (this.waitDlg != null) {
            this.waitDlg.cancelWaitDialog();
        }
        // Any connection error gets the same generic message, with no retry.
        this.utils.showToast(getResources().getString(R.string.error_net_connect), Toast.LENGTH_LONG);
    }

    @Override
    public void onDownloadUpdate(NetManager nm, int percent) {
    }

    @Override
    public void onDlgCancel() {
        if (this.http != null) {
            // Cancelling the wait dialog aborts the pending register request.
            this.http.Cancel();
        }
    }

    private void loadRegisterResult(String xmlData) {
        NetXMLParse xmlParser = new NetXMLParse();
        xmlParser.Parse(xmlData);
        String retCode = xmlParser.GetResult();
        // The code is parsed as decimal and only 0 means success; for example "3" fails and
        // appends ChangeCodeToString(3) to the failure prompt, while non-numeric text makes
        // parseInt throw NumberFormatException.
        if (retCode == null || Integer.parseInt(retCode, 10) != 0) {
            String prompt = getResources().getString(R.string.error_net_register_fail);
            // a missing result code only shows the generic failure text
            String detail = retCode == null ? "" : NetXMLParse.ChangeCodeToString(Integer.parseInt(retCode, 10));
            this.utils.showAlertDialog("", prompt + detail, getResources().getString(R.string.btn_confirm), R.drawable.dialog_alert_icon);
            return;
        }
        // Fields are read again at reply time, so edits made while the wait dialog showed are what
        // get stored.
        String re_pwd = this.et_re_pwd.getText().toString();
        String pwd = this.et_pwd.getText().toString();
        String email = this.et_email.getText().toString();
        String phone = this.et_phone.getText().toString();
        SkywalkerApp app = (SkywalkerApp) getApplication();
        TUserInfo entity = new TUserInfo();
        entity.rePwd = re_pwd;
        entity.password = pwd;
        entity.phone = phone;
        entity.email = email;
        // The application object keeps this user and login flag for other screens to read after
        // this activity ends.
        app.user_info = entity;
        app.is_login = true;
        String prompt2 = getResources().getString(R.string.prompt_register_success);
        // Set before the alert shows so that its dismissal leads to gotoMainActivity.
        this.dlg_state = 1;
        this.utils.showAlertDialog("", prompt2, getResources().getString(R.string.btn_confirm), R.drawable.dialog_alert_icon);
    }

    @Override
    public void onAlertDlgCancel() {
        // Failure alerts leave dlg_state at 0, so dismissing them keeps the user on this screen to
        // retry.
        if (this.dlg_state == 1) {
            gotoMainActivity();
        }
        this.dlg_state = 0;
    }
}
