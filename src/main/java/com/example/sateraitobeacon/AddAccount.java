/*
 * Lets the user request a confirmation code for a mail address under a tenant, and lets them
 * delete an account that was opened from a list. onCreate sets up the screen in a fixed order: the
 * buttons start disabled, the code-request listener is attached, and then any intent extras fill
 * the form as read-only and attach the delete dialog. A code request runs an HTTP call on a worker
 * thread and posts UI changes back with runOnUiThread. A successful request stores the account as
 * a JSON file named by its unique id, and stores that id inside one serialized String array file.
 * Deletion removes both local records and calls the delete API in the background.
 */
package com.example.sateraitobeacon;

import PriraVio.BeaconExtInfo;
import PriraVio.BeaconUserApiResponse;
import PriraVio.BeaconUtils;
import PriraVio.ParameterConstants;
import PriraVio.SateraitoBeaconManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is kept in fields shared by the listeners and the worker threads. getConfirmCode
 * and btnAddAccountConfirmCode both point at the same view, R.id.btnAddAccountConfirmCode, each
 * assigned by a different setup method. Which one a method uses depends on which setup step ran
 * before it.
 */
public class AddAccount extends AppCompatActivity {
    /**
     * Supplies the extra and JSON key names (mail address, tenant, confirm code, status, unique
     * id, switch state) and the numeric server and status codes that every method compares
     * against.
     */
    ParameterConstants parameterConstants=new ParameterConstants();
    /**
     * Used only by saveUniqueId, for its appendElement and removeDuplicates array helpers.
     */
    SateraitoBeaconManager sateraitoBeaconManager=new SateraitoBeaconManager();
    /**
     * Lets listeners and helpers reach system services and the content resolver without qualifying
     * AddAccount.this.
     */
    Context context=this;
    /**
     * Filled from the intent extras in loadEditAccount with the confirm code, status and unique id
     * of the account being shown.
     */
    Dictionary<Object,Object> accountDetailDict=new Hashtable<Object,Object>();
    /**
     * Anchor view for every Snackbar shown by the code-request flow; assigned in startMainProcess.
     */
    private ConstraintLayout mainLayout;
    private Button getConfirmCode;
    private Button deleteAccountButton;
    private Button registerAccountButton;
    private Button btnAddAccountConfirmCode;
    private EditText mailAddress;
    private EditText tenant;
    private EditText confirmCode;
    /**
     * Incremented once per code request that passes the network, mail and tenant checks.
     */
    private int onClickGetConfirmCodeCount=0;
    /**
     * Receives the dark-mode flag computed at the end of onCreate.
     */
    CurrentUIMode currentUIMode=new CurrentUIMode();


    /**
     * The order of the calls below matters. startMainProcess assigns getConfirmCode, and
     * loadDeleteAccountInfo dereferences that field in its non-pending branch. Both loaders assume
     * the views were already looked up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.add_account);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.account_manager_title_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setDefaultButton();
        startMainProcess();
        loadEditAccount();
        loadDeleteAccountInfo();
        // Masks uiMode down to its night bits, so only UI_MODE_NIGHT_YES sets the dark flag; "no"
        // and "undefined" both count as light.
        int currentNightMode = getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES)
            currentUIMode.setIsCurrentUiModeDark(true);
        else
            currentUIMode.setIsCurrentUiModeDark(false);
    }
    /**
     * Both action buttons start disabled. Register becomes enabled only after the server reports
     * STATUS_CODE_ZERO. Delete becomes enabled only when the screen was opened with account
     * extras.
     */
    private void setDefaultButton(){
        this.registerAccountButton=findViewById(R.id.btnRegisterAccount);
        this.registerAccountButton.setEnabled(false);
        this.deleteAccountButton=findViewById(R.id.btnDeleteAccount_ac);
        this.deleteAccountButton.setEnabled(false);
    }
    /**
     * The register listener is re-attached on every resume. It only navigates to MainActivity;
     * nothing is sent or saved here.
     */
    @Override
    protected void onResume(){
        super.onResume();
        this.registerAccountButton=findViewById(R.id.btnRegisterAccount);
        this.registerAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent=new Intent(AddAccount.this, MainActivity.class);
                startActivity(intent);
            }
        });
    }
    /**
     * Chooses between two modes from the intent extras. With no extras the screen is a blank form
     * for a new account and the keyboard is raised. With extras the fields show a saved account
     * and are locked.
     */
    private void loadEditAccount(){
        mailAddress=findViewById(R.id.add_account_mail_address_ac);
        tenant=findViewById(R.id.add_account_tenant_ac);
        confirmCode=findViewById(R.id.EditText_confirm_code_ac);
        Switch useSwitch=findViewById(R.id.account_use_switch);
        deleteAccountButton=findViewById(R.id.btnDeleteAccount_ac);
        btnAddAccountConfirmCode=findViewById(R.id.btnAddAccountConfirmCode);
        Bundle data=getIntent().getExtras();
        mailAddress.setFocusableInTouchMode(true);
        mailAddress.requestFocus();
        // Returns early so a new-account form keeps all three fields editable and the delete
        // button disabled.
        if(data==null) {
            showKeyboard();
            return;
        }
        else{
            String targetMailAddress=data.getString(parameterConstants.mailAddressQuery);
            String targetTenant=data.getString(parameterConstants.tenantQuery);
            String targetConfirmCode=data.getString(parameterConstants.strConfirmCodeQuery);
            // A missing status extra reads as 0 and a missing switch extra reads as false, because
            // these are the Bundle defaults for primitives.
            int targetStatus=data.getInt(parameterConstants.statusQuery);
            boolean currentSwitchState=data.getBoolean(parameterConstants.currentSwitchState);
            String get_unique_id=data.getString(parameterConstants.uniqueIdQuery);
            if(currentSwitchState==true)
                useSwitch.setChecked(true);
            else
                useSwitch.setChecked(false);
            // STATUS_CODE_ONE and STATUS_CODE_TWO both count as pending. The code is shown in red
            // and the request button stays active so a code can be fetched again. Any other status
            // shows the other colour and disables the button.
            if(targetStatus==parameterConstants.STATUS_CODE_ONE||targetStatus==parameterConstants.STATUS_CODE_TWO) {
                confirmCode.setTextColor(Color.parseColor("#FF0000"));
                confirmCode.setAlpha(100);
                btnAddAccountConfirmCode.setText(getString(R.string.click_confirm_code_before));
                btnAddAccountConfirmCode.setEnabled(true);
            }
            else{
                confirmCode.setTextColor(Color.parseColor("#0078d7"));
                confirmCode.setAlpha(100);
                btnAddAccountConfirmCode.setText(getString(R.string.click_confirm_code_after));
                btnAddAccountConfirmCode.setEnabled(false);
                // Drawable alpha runs from 0 to 255, so 100 leaves the disabled button's
                // background at about 39% opacity.
                btnAddAccountConfirmCode.getBackground().setAlpha(100);
            }
            accountDetailDict.put(parameterConstants.strConfirmCodeQuery,targetConfirmCode);
            accountDetailDict.put(parameterConstants.statusQuery,targetStatus);
            accountDetailDict.put(parameterConstants.uniqueIdQuery,get_unique_id);
            mailAddress.setText(targetMailAddress);
            tenant.setText(targetTenant);
            confirmCode.setText(targetConfirmCode);
            deleteAccountButton.setEnabled(true);
            // Locks the loaded account's identity. Editing the mail or tenant here would
            // desynchronise it from the stored file named by its unique id.
            mailAddress.setFocusable(false);
            tenant.setFocusable(false);
            confirmCode.setFocusable(false);
        }
    }
    /**
     * toggleSoftInput flips the keyboard's current state rather than always opening it. It is
     * called only from the no-extras branch of loadEditAccount, right after focus is requested.
     */
    public void showKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    /**
     * Runs only when the screen was opened with extras. It repeats the status-based styling of
     * loadEditAccount, then attaches a confirm dialog to the delete button, capturing tenant,
     * unique id and list position for the dialog callback.
     */
    private void loadDeleteAccountInfo(){
        Bundle data=getIntent().getExtras();
        if(data!=null){
            btnAddAccountConfirmCode=findViewById(R.id.btnAddAccountConfirmCode);
            int status=data.getInt(parameterConstants.statusQuery);
            final String tenantName=data.getString(parameterConstants.tenantQuery);
            final String unique_id=data.getString(parameterConstants.uniqueIdQuery);
            final String position=data.getString(parameterConstants.listItemPositionQuery);

            if(status==parameterConstants.STATUS_CODE_ONE||status==parameterConstants.STATUS_CODE_TWO) {
                confirmCode.setTextColor(Color.parseColor("#FF0000"));
                confirmCode.setAlpha(100);
                btnAddAccountConfirmCode.setText(getString(R.string.click_confirm_code_before));
                btnAddAccountConfirmCode.setEnabled(true);
            }
            else{
                confirmCode.setTextColor(Color.parseColor("#0078d7"));
                confirmCode.setAlpha(100);
                btnAddAccountConfirmCode.setText(getString(R.string.click_confirm_code_after));
                btnAddAccountConfirmCode.setEnabled(false);
                // Uses getConfirmCode, which only startMainProcess assigns; that is why onCreate
                // calls startMainProcess first.
                getConfirmCode.getBackground().setAlpha(100);
            }
            deleteAccountButton=findViewById(R.id.btnDeleteAccount_ac);
            deleteAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddAccount.this);
                    builder.setTitle(getString(R.string.TITLE_DELETE_BEACON_ACCOUNT));
                    builder.setMessage(getString( R.string.MSG_DELETE_BEACON_ACCOUNT));
                    builder.setPositiveButton(getString(R.string.MSG_YES),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // deleteAccountFromDB only starts a thread and returns.
                                        // Local deletion, navigation and the toast below happen
                                        // without waiting for the server's answer.
                                        deleteAccountFromDB(unique_id,tenantName);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    deleteAccountFromFile(unique_id);
                                    Intent intent=new Intent(AddAccount.this,AccountManager.class);
                                    // Passes back the list position received in the extras, as a
                                    // String, so AccountManager receives the same value it sent.
                                    intent.putExtra(parameterConstants.listItemPositionQuery,position);
                                    startActivity(intent);
                                    Toast.makeText(getApplicationContext(), getString(R.string.MSG_BEACON_ACCOUNT_DELETE_SUCCESS),Toast.LENGTH_SHORT).show();
                                    // Sets a static flag on AccountStatus after the AccountManager
                                    // screen has been started.
                                    AccountStatus.isAccountDeleted=true;
                                }
                            });
                    builder.setNegativeButton(getString(R.string.MSG_NO),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

    }
    /**
     * Builds the delete URL from the tenant. For example, tenant "acme" becomes BASE_SERVER_URL +
     * "/acme/api/beaconuserdelete". The request runs on a new thread, and the response is only
     * logged: code "0" prints a success line and an empty body prints a failure line. No UI or
     * local state depends on the result.
     */
    private void deleteAccountFromDB(String unique_id,String tenantName) throws IOException {
        String create_url= BeaconExtInfo.BASE_SERVER_URL + "/"+tenantName+"/api/beaconuserdelete";
        new Thread(new Runnable() {
            public void run() {
                try {
                    String response=BeaconUserApiResponse.getDeleteAccountResponse(create_url,unique_id);
                    Log.e("API RESPONSE",response);
                    if(!response.isEmpty()){
                        try{
                            // A body that is not JSON, or has no "code" field, is caught and
                            // ignored silently.
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.getString("code");
                            Log.e("code",code);
                            if(code.equals("0")){
                                System.out.println("Deleted!");
                            }
                        }
                        catch(Exception e){

                        }
                    }
                    else{
                        System.out.println("Delete Failed!");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Removes a file from the app's private files directory; the boolean result of delete is
     * ignored.
     */
    private void deleteFileFromIS(String fileName){
        final File path=getFilesDir();
        final File file=new File(path,fileName);
        file.delete();
    }
    /**
     * Removes every local trace of one account. It deletes the account's JSON file, deletes the
     * KINTAI_BEACON_INFO_SAVE_FILE file whatever the account, and rewrites the saved id array
     * without this id. Any failure is printed and the method returns normally.
     */
    private void deleteAccountFromFile(String unique_id){
        //delete unique id file
        if(isFileExistsInInternalStorage(unique_id))
            deleteFileFromIS(unique_id);
        final String kintaiFileName= BeaconUtils.KINTAI_BEACON_INFO_SAVE_FILE;
        if(isFileExistsInInternalStorage(kintaiFileName))
            deleteFileFromIS(kintaiFileName);
        //delete unique_id from unique_id_key
        final String alreadyRegisteredUniqueIdArray=BeaconUtils.SAVE_UNIQUE_ID_KEY;
        if(isFileExistsInInternalStorage(alreadyRegisteredUniqueIdArray)){
            try {
                FileInputStream fileInputStream = openFileInput(alreadyRegisteredUniqueIdArray);
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                String[] uniqueId = (String[]) objectInputStream.readObject();
                objectInputStream.close();
                // The file is deleted before rewriting, so MODE_APPEND below starts on an empty
                // file. The file then holds exactly one serialized array, which is what the single
                // readObject calls in this class expect.
                if(uniqueId.length!=0){
                    String[] arrAfterDeletingUniqueId=updateNewArrUniqueId(uniqueId,unique_id);
                    final File path=getFilesDir();
                    final File file=new File(path,alreadyRegisteredUniqueIdArray);
                    if(file.delete()){
                        // When the last id is removed nothing is rewritten, so the id file stops
                        // existing. getUniqueId and saveUniqueId then treat it as a fresh install.
                        if(arrAfterDeletingUniqueId.length>0){
                            FileOutputStream fileOutputStream = openFileOutput(BeaconUtils.SAVE_UNIQUE_ID_KEY, MODE_APPEND);
                            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                            objectOutputStream.writeObject(arrAfterDeletingUniqueId);
                            objectOutputStream.flush();
                            objectOutputStream.close();
                            fileOutputStream.close();
                        }
                    }
                    else{
                        System.out.println("fail to delete!");
                    }
                }


            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds an array one shorter than the input, copying every element that does not equal
     * uniqToDelete. For example, ["a","b","c"] with "b" gives ["a","c"]. A null input gives null
     * and an empty input is returned unchanged.
     */
    private String[] updateNewArrUniqueId(String[] beforeArr,String uniqToDelete){
        if(beforeArr==null)
            return null;
        if(beforeArr.length<=0)
            return beforeArr;
        else{
            String[] updatedArr=new String[beforeArr.length-1];
            int count=0;
            for(String item:beforeArr){
                if(!item.equals(uniqToDelete)){
                    updatedArr[count]=item;
                    count++;
                }
            }
            return updatedArr;
        }
    }
    /**
     * Hides the soft keyboard for the window that holds v. HIDE_NOT_ALWAYS leaves a keyboard open
     * if the user explicitly forced it open.
     */
    protected void hide(final View v)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * Looks up the form views and attaches the code-request listener. Input checks run on the UI
     * thread and stop at the first failure with a blocking dialog. The request itself runs on a
     * worker thread behind an indeterminate progress dialog.
     */
    private void startMainProcess(){
        mailAddress=findViewById(R.id.add_account_mail_address_ac);
        tenant=findViewById(R.id.add_account_tenant_ac);
        confirmCode=findViewById(R.id.EditText_confirm_code_ac);
        registerAccountButton=findViewById(R.id.btnRegisterAccount);
        getConfirmCode=findViewById(R.id.btnAddAccountConfirmCode);
        deleteAccountButton=findViewById(R.id.btnDeleteAccount_ac);
        mainLayout=findViewById(R.id.add_account_id);
            getConfirmCode.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    hideKeyBoard();
                    // Both inputs are lowercased and trimmed before any check. A tenant typed as "
                    // Acme " becomes "acme" and is used that way in the URL and in the stored
                    // JSON, and whitespace-only input counts as empty.
                    final String strMailAddress=mailAddress.getText().toString().toLowerCase().trim();
                    final String strTenant=tenant.getText().toString().toLowerCase().trim();
                    // The network check runs before the field checks, so with no connection the
                    // user sees only the connectivity dialog, even when fields are empty.
                    if(!(isNetworkConnect()))
                    {
                        displayAlertMessage(getString(R.string.MSG_NETWORK_CONNECTIVITY), getString(R.string.TITLE_NETWORK_CONNECTIVITY));
                        return;
                    }
                    //Check mail address
                    if(strMailAddress.isEmpty())
                    {
                        displayAlertMessage(getString(R.string.ERR_MAIL_ADDRESS_CHECK), getString(R.string.TITLE_MAIL_ADDRESS));
                        return;
                    }
                    //Check tenant name
                    if(strTenant.isEmpty())
                    {
                        displayAlertMessage(getString(R.string.ERR_TENANT_CHECK), getString(R.string.TITLE_TENANT));
                        return;
                    }
                    // Counted only after all checks pass.
                    onClickGetConfirmCodeCount++;
                    // Looks up an existing unique id for this mail address in local storage. An
                    // empty string is returned when none is stored, and the result is sent to the
                    // server either way.
                    final String uniqueId=getUniqueId(strMailAddress);
                    // For example, tenant "acme" becomes BASE_SERVER_URL + "/acme/api/beaconuser".
                    final String create_url= BeaconExtInfo.BASE_SERVER_URL + "/"+strTenant+"/api/beaconuser";
                    final String device_id=getThisDeviceId();
                    final String os=BeaconExtInfo.OS_TYPE;
                    // Created on the UI thread before the worker starts, so it is visible for the
                    // whole request; the worker closes it again in finally.
                    final ProgressDialog progressDialog=ProgressDialog.show(AddAccount.this,"",getString(R.string.MESG_PROGRESS_BAR),true);
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                String response = BeaconUserApiResponse.getBeaconUserResponse(create_url,strMailAddress,device_id,os,uniqueId);
                                // Pauses one second after the response arrives, so the progress
                                // dialog stays up at least that long beyond the network time.
                                Thread.sleep(1000);
                                progressDialog.dismiss();
                                // An empty body skips all handling; the only visible effect is the
                                // progress dialog closing.
                                if (!response.isEmpty()) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // Branches on the top-level "code". The user-not-found and
                                        // tenant-not-found codes show a Snackbar,
                                        // SERVER_ERROR_CODE carries the account data, and
                                        // TRY_AGAIN_CODE shows a dialog. Any other code does
                                        // nothing.
                                        int get_code = jsonObject.getInt("code");
                                        if (get_code == parameterConstants.USER_ID_NOT_CORRECT_CODE) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Snackbar.make(mainLayout, getString(R.string.MSG_USER_ID_NOT_FOUND), Snackbar.LENGTH_LONG)
                                                            .show();
                                                }
                                            }).start();

                                        }
                                        else if(get_code==parameterConstants.TENANT_NOT_FOUND_CODE){
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Snackbar.make(mainLayout, getString(R.string.MSG_TENANT_NOT_FOUND), Snackbar.LENGTH_LONG)
                                                            .show();
                                                }
                                            }).start();
                                        }
                                        else {
                                            if(get_code==parameterConstants.SERVER_ERROR_CODE){
                                                // The "data" field is read as a string and parsed
                                                // again as JSON, then status, confirm code and
                                                // unique id are read from it. The server-issued
                                                // unique id shadows the locally looked-up one from
                                                // here on.
                                                String data = jsonObject.getString("data");
                                                JSONObject dataObject = new JSONObject(data);
                                                final int status = dataObject.getInt(parameterConstants.statusQuery);
                                                mainLayout = findViewById(R.id.add_account_id);
                                                final String strConfirmCodeFromServer = dataObject.getString(parameterConstants.strConfirmCodeQuery);
                                                final String uniqueId=dataObject.getString(parameterConstants.uniqueIdQuery);
                                                Switch useSwitch=findViewById(R.id.account_use_switch);
                                                // The switch is read on the worker thread at
                                                // response time, so its state then, not at click
                                                // time, is saved in the account JSON.
                                                final boolean checkState=useSwitch.isChecked();
                                                // Built once and reused by every status branch, with
                                                // the same keys loadEditAccount reads from extras
                                                // and getUniqueId reads back from storage.
                                                final JSONObject accountDetailJson = makeJsonForAccountDetails(strMailAddress,strTenant,strConfirmCodeFromServer,status,uniqueId,checkState);
                                                final String KEY = BeaconUtils.SAVE_UNIQUE_ID_KEY;
                                                // Every status adds the id to the saved list and
                                                // stores the details.
                                                if (status == parameterConstants.STATUS_CODE_ONE) {
                                                    // UI changes are posted to the main thread. The file
                                                    // writes below run on the worker thread and can
                                                    // finish before or after the posted block.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            confirmCode.setText(strConfirmCodeFromServer);
                                                            confirmCode.setAlpha(100);
                                                            displayAlertMessage(getString(R.string.MSG_CONFIRM_CODE_SUCCESS), getString(R.string.TITLE_CONFIRM_CODE_SUCCESS));
                                                            btnAddAccountConfirmCode.setText(getString(R.string.click_confirm_code_after));
                                                        }
                                                    });
                                                    System.out.println("Code is issued! Please save it to database");
                                                    saveUniqueId(uniqueId,KEY);
                                                    saveUserAccountDetailsToInternalStorage(accountDetailJson,uniqueId);
                                                }
                                                else if (status==parameterConstants.STATUS_CODE_TWO) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            confirmCode.setText(strConfirmCodeFromServer);
                                                            confirmCode.setAlpha(100);
                                                            Snackbar.make(mainLayout, getString(R.string.CONFIRM_CODE_UN_REGISTER), Snackbar.LENGTH_LONG)
                                                                    .show();
                                                        }
                                                    });
                                                    saveUniqueId(uniqueId,KEY);
                                                    saveUserAccountDetailsToInternalStorage(accountDetailJson,uniqueId);
                                                    System.out.println("Code is displaying again!");
                                                }
                                                else if (status==parameterConstants.STATUS_CODE_ZERO) {
                                                    // Status zero switches the screen to its done state.
                                                    // The code turns the second colour, the request
                                                    // button is disabled and faded to alpha 50 of 255,
                                                    // register is enabled, and delete is disabled.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            confirmCode.setText(strConfirmCodeFromServer);
                                                            confirmCode.setTextColor(Color.parseColor("#0078d7"));
                                                            confirmCode.setAlpha(100);
                                                            getConfirmCode=findViewById(R.id.btnAddAccountConfirmCode);
                                                            getConfirmCode.setEnabled(false);
                                                            getConfirmCode.setText(getString(R.string.click_confirm_code_after));
                                                            getConfirmCode.getBackground().setAlpha(50);
                                                            registerAccountButton=findViewById(R.id.btnRegisterAccount);
                                                            registerAccountButton.setEnabled(true);
                                                            deleteAccountButton=findViewById(R.id.btnDeleteAccount_ac);
                                                            deleteAccountButton.setEnabled(false);
                                                        }
                                                    });
                                                    saveUniqueId(uniqueId,KEY);
                                                    saveUserAccountDetailsToInternalStorage(accountDetailJson,uniqueId);
                                                }
                                            }
                                            else if(get_code==parameterConstants.TRY_AGAIN_CODE){
                                                final String alertMesg=getString(R.string.MSG_TRY_AGAIN);
                                                final String alertTitle=getString(R.string.TITLE_TRY_AGAIN);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        displayAlertMessage(alertMesg, alertTitle);
                                                    }
                                                });
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Log.e("Response error", ex.toString());
                                    }
                                }
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            } catch (ProtocolException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally {
                                progressDialog.dismiss();
                            }
                        }
                    }).start();
                }

                // Hides the keyboard only when some view in the window has focus; with no focused
                // view it does nothing.
                private void hideKeyBoard(){
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        View v = getCurrentFocus();
                        if (v != null) {
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                }

                // Shows a dialog that cannot be dismissed by back or outside touch, only by its
                // single positive button. It is declared in the listener so the runOnUiThread
                // blocks inside onClick can call it.
                private void displayAlertMessage(String alertMessage, String title)
                {
                    AlertDialog.Builder dialog=new AlertDialog.Builder(AddAccount.this);
                    dialog.setTitle(title);
                    dialog.setMessage(alertMessage);
                    dialog.setCancelable(false);
                    dialog.setPositiveButton(getString(R.string.MSG_YES),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();
                }
            });
    }
    /**
     * Counts only Wi-Fi or cellular as connected. From API 23 it inspects the active network's
     * capabilities; below that it inspects the legacy active NetworkInfo type. Any other
     * transport, or no active network, returns false.
     */
    private boolean isNetworkConnect()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(connectivityManager!=null)
            {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if(networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)))
                {
                    return true;
                }
            }
        }
        else
        {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if(activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE))
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Adds one id to the serialized id array file. When the file exists, the array is read, passed
     * through appendElement then removeDuplicates, and written back after deleting the file so
     * append mode starts empty. When the file is missing, a one-element array is written. Errors
     * are printed and the method returns normally.
     */
    private void saveUniqueId(String uniqueIdSaveToFile,String uniqueIdListFileName){
        String[] arr={uniqueIdSaveToFile};
        String[] checkedUniqueDuplicateArr;
        boolean isFileExist=isFileExistsInInternalStorage(uniqueIdListFileName);
        if(isFileExist){
            try {
                // Existence is checked with the uniqueIdListFileName parameter, but reads and
                // writes always use SAVE_UNIQUE_ID_KEY; every shown caller passes that same key.
                FileInputStream fileInputStream = openFileInput(BeaconUtils.SAVE_UNIQUE_ID_KEY);
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                String[] beforeAppendArr = (String[]) objectInputStream.readObject();
                objectInputStream.close();
                String[] after=sateraitoBeaconManager.appendElement(beforeAppendArr,uniqueIdSaveToFile);
                checkedUniqueDuplicateArr=sateraitoBeaconManager.removeDuplicates(after);
                final File path=getFilesDir();
                final File file=new File(path,uniqueIdListFileName);
                // If the delete fails, nothing is written and the old array stays as it was.
                if(file.delete()){
                    if(checkedUniqueDuplicateArr.length>0){
                        FileOutputStream fileOutputStream = openFileOutput(BeaconUtils.SAVE_UNIQUE_ID_KEY, MODE_APPEND);
                        ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                        objectOutputStream.writeObject(checkedUniqueDuplicateArr);
                        objectOutputStream.flush();
                        objectOutputStream.close();
                        fileOutputStream.close();
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            } catch (ClassNotFoundException classNotFoundException) {
                classNotFoundException.printStackTrace();
            }
        }
        else{
            try {
                FileOutputStream fileOutputStream = openFileOutput(BeaconUtils.SAVE_UNIQUE_ID_KEY, MODE_APPEND);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(arr);
                objectOutputStream.flush();
                objectOutputStream.close();
                fileOutputStream.close();
            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
    }
    // Returns the unique id stored for the mail address
    private String getUniqueId(String mailAddressValue){
        // Scans every id in the saved array, reads the JSON file named by that id, and returns the
        // first stored unique id whose saved mail address matches exactly. Inputs arrive already
        // lowercased and trimmed. Unreadable entries are skipped, and no file or no match returns
        // an empty string.
        String checkUniqueIdFile= BeaconUtils.SAVE_UNIQUE_ID_KEY;
        boolean isFileExist=isFileExistsInInternalStorage(checkUniqueIdFile);
        if(isFileExist){
            try {
                FileInputStream fileInputStream = openFileInput(BeaconUtils.SAVE_UNIQUE_ID_KEY);
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                String[] Arr = (String[]) objectInputStream.readObject();
                objectInputStream.close();
                System.out.println("from arra:"+ Arrays.toString(Arr));
                for( String item:Arr){
                    String currentJsonValue=readFileFromInternalStorage(item);
                    if(!(currentJsonValue.equals(""))){
                        try {
                            JSONObject jsonObject = new JSONObject(currentJsonValue);
                            String savedMailAddress = jsonObject.getString(parameterConstants.mailAddressQuery);
                            if(savedMailAddress.equals(mailAddressValue)){
                                String strUniqueId = jsonObject.getString(parameterConstants.uniqueIdQuery);
                                System.out.println(strUniqueId);
                                return strUniqueId;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }
    /**
     * Writes the account JSON to a private file named by the unique id. An existing file is
     * deleted first, and if that delete fails nothing is written. The string is encoded with the
     * platform default charset.
     */
    private void saveUserAccountDetailsToInternalStorage(JSONObject accountDetailJson,String uniqueId){
        String accountDetailJsonString=accountDetailJson.toString();
        boolean isFileExist=isFileExistsInInternalStorage(uniqueId);
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        if(isFileExist){

            final File path=getFilesDir();
            final File file=new File(path,uniqueId);
            if(file.delete()){
                try {
                    FileOutputStream fos = cw.openFileOutput(uniqueId, Context.MODE_PRIVATE);
                    try {
                        fos.write(accountDetailJsonString.getBytes());
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        else{
            try {
                FileOutputStream fos = cw.openFileOutput(uniqueId, Context.MODE_PRIVATE);
                try {
                    fos.write(accountDetailJsonString.getBytes());
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds the six-field account record. If a put throws, the partly filled object is still
     * returned, so a caller can receive a record missing later keys.
     */
    private JSONObject makeJsonForAccountDetails(String mailAddressValue,String tenantValue,String confirmCodeValue,Integer statusValue,String uniqueIdValue,Boolean currentSwitchState){
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put(parameterConstants.mailAddressQuery,mailAddressValue);
            jsonObject.put(parameterConstants.tenantQuery,tenantValue);
            jsonObject.put(parameterConstants.strConfirmCodeQuery,confirmCodeValue);
            jsonObject.put(parameterConstants.statusQuery,statusValue);
            jsonObject.put(parameterConstants.uniqueIdQuery,uniqueIdValue);
            jsonObject.put(parameterConstants.currentSwitchState,currentSwitchState);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * Reads Settings.Secure.ANDROID_ID, which the code-request flow sends to the server as the
     * device id.
     */
    private String getThisDeviceId(){
        String android_id = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        return android_id;
    }
    /**
     * Returns the whole file as a string, or an empty string when the file is missing. Bytes are
     * read one at a time and each becomes one char, so text decodes as expected only when each
     * character is a single byte.
     */
    private String readFileFromInternalStorage(String fileName){
        boolean isFileExist=isFileExistsInInternalStorage(fileName);
        String jsonData="";
        if(isFileExist){
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            FileInputStream fis= null;
            StringBuffer fileContent=new StringBuffer("");
            int n;
            try {
                fis = cw.openFileInput(fileName);
                try {
                    while((n=fis.read())!=-1){
                        fileContent.append((char)n);
                    }
                    fis.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            jsonData=new String(fileContent);
            return jsonData;
        }
        return jsonData;
    }
    /**
     * getFileStreamPath resolves the name inside the app's private files directory, the same place
     * openFileInput, openFileOutput and getFilesDir use.
     */
    private boolean isFileExistsInInternalStorage(String fileName){
        File file=getBaseContext().getFileStreamPath(fileName);
        return file.exists();
    }
}
