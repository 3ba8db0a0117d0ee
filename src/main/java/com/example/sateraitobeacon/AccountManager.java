/*
 * Shows every stored account as one row holding its mail address, and opens AddAccount either
 * empty or with the tapped account's stored values. onResume rebuilds the accounts list from the
 * saved id array and the per-id JSON files, then builds the adapter from that same list in the
 * same order, so a row's position is also its index into accounts when the click listener reads
 * it. The files are only read here, never written.
 */
package com.example.sateraitobeacon;

import PriraVio.BeaconUtils;
import PriraVio.ParameterConstants;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists the stored accounts by mail address. The ids come from the String[] saved under
 * SAVE_UNIQUE_ID_KEY, each naming the JSON file AddAccount wrote for that account. "Add" opens an
 * empty AddAccount; tapping an account opens AddAccount with its values as extras.
 */
public class AccountManager extends AppCompatActivity {
    private static final String TAG = "ACCOUNT MANAGER";
    private final ParameterConstants parameterConstants = new ParameterConstants();
    /**
     * Holds one parsed JSON object per account file that could be read, in the id array's order;
     * it is emptied and refilled on each resume.
     */
    private final List<JSONObject> accounts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_manager);
        // setDisplayOptions replaces all display flags, so the action bar shows only the custom
        // view set next and not the default title.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.account_manager_title_layout);

        Button addAccountButton = findViewById(R.id.btnAddAccount);
        addAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extras are added, so the started AddAccount sees a null extras bundle.
                startActivity(new Intent(AccountManager.this, AddAccount.class));
            }
        });

        ListView accountList = findViewById(R.id.account_list);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Valid only while accounts and the adapter come from the same onResume: with two
                // accounts, row 1 reads the second parsed file.
                JSONObject account = accounts.get(position);
                Intent intent = new Intent(AccountManager.this, AddAccount.class);
                // The opt getters return "", 0 or false for a key missing from the file instead of
                // throwing, so an incomplete account still opens.
                intent.putExtra(parameterConstants.mailAddressQuery, account.optString(parameterConstants.mailAddressQuery));
                intent.putExtra(parameterConstants.tenantQuery, account.optString(parameterConstants.tenantQuery));
                intent.putExtra(parameterConstants.strConfirmCodeQuery, account.optString(parameterConstants.strConfirmCodeQuery));
                intent.putExtra(parameterConstants.statusQuery, account.optInt(parameterConstants.statusQuery));
                intent.putExtra(parameterConstants.currentSwitchState, account.optBoolean(parameterConstants.currentSwitchState));
                intent.putExtra(parameterConstants.uniqueIdQuery, account.optString(parameterConstants.uniqueIdQuery));
                // Sent as a String, not an int, and read back on the other side with getString.
                intent.putExtra(parameterConstants.listItemPositionQuery, String.valueOf(position));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so an account added or deleted in AddAccount shows at once.
        loadAccounts();
        List<String> mailAddresses = new ArrayList<>();
        for (JSONObject account : accounts) {
            mailAddresses.add(account.optString(parameterConstants.mailAddressQuery));
        }
        ListView accountList = findViewById(R.id.account_list);
        accountList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mailAddresses));
    }

    /**
     * Ids whose file is missing or empty are skipped. Files are read the way AddAccount and
     * MainActivity read them, with openFileInput, which every supported SDK has.
     */
    private void loadAccounts() {
        // Cleared first so that repeated resumes do not list an account twice.
        accounts.clear();
        // Before any account is saved the id file does not exist, and the list stays empty.
        if (!isFileExistsInInternalStorage(BeaconUtils.SAVE_UNIQUE_ID_KEY)) {
            return;
        }
        try {
            FileInputStream fileInputStream = openFileInput(BeaconUtils.SAVE_UNIQUE_ID_KEY);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            // The file must hold a serialized String[]; anything else throws here and, being
            // caught below, leaves the list empty.
            String[] uniqueIds = (String[]) objectInputStream.readObject();
            objectInputStream.close();
            for (String uniqueId : uniqueIds) {
                String fileData = readFileFromInternalStorage(uniqueId);
                // An empty result means the id's file is missing or empty, so that id gets no row.
                // A JSON parse failure ends the loop in the catch and keeps the accounts parsed
                // before it: with ids [a, b, c] and b unparsable, only a is listed.
                if (!fileData.equals("")) {
                    accounts.add(new JSONObject(fileData));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "loadAccounts: " + e);
        }
    }

    /**
     * Returns "" when the file does not exist. Each byte read becomes one char.
     */
    private String readFileFromInternalStorage(String fileName) {
        StringBuffer fileContent = new StringBuffer("");
        if (isFileExistsInInternalStorage(fileName)) {
            try {
                FileInputStream fileInputStream = openFileInput(fileName);
                int n;
                while ((n = fileInputStream.read()) != -1) {
                    fileContent.append((char) n);
                }
                fileInputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "readFileFromInternalStorage: " + e);
            }
        }
        return new String(fileContent);
    }

    private boolean isFileExistsInInternalStorage(String fileName) {
        // getFileStreamPath resolves the name in the app's private files directory, the same one
        // openFileInput reads.
        return getBaseContext().getFileStreamPath(fileName).exists();
    }
}
