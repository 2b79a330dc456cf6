/*
 * Lists the shares recorded for one bike, whose airpair arrives as an intent extra, and lets the
 * user add or remove them. Adding runs through a dialog that validates the email, skips the user's
 * own address and existing shares, then creates the share and appends it to the adapter. Removing
 * runs through the row context menu and deletes the stored share before dropping its row. While
 * the screen is resumed, a reload broadcast re-queries the shares.
 */
package com.norrarix.bike.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.norrarix.bike.R;
import com.norrarix.bike.adapters.ShareAdapter;
import com.norrarix.bike.data.Share;
import com.norrarix.bike.data.User;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.Messages;

import java.util.HashMap;
import java.util.List;

public class ShareList extends BaseActivity
{
    final String className = getClass().getSimpleName();

    private ListView shareList;
    /**
     * The list passed to the current ShareAdapter, replaced on every loadShares call.
     */
    private List<Share> shares;
    ShareAdapter adapter = null;
    /**
     * Bike key read from the launching intent in onCreate; every query, insert and delete on this
     * screen is scoped to it.
     */
    private String airpair;


    /**
     * Queries shares by airpair and attaches a new adapter. On failure the failure is printed and
     * the earlier adapter, or none, stays in place.
     */
    private void loadShares()
    {
        try
        {
            shares = Share.listBy("airpair", airpair );
            adapter = new ShareAdapter(this, R.layout.listitem_share, shares);
            shareList.setAdapter(adapter);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Calls loadShares directly in onReceive on each reload broadcast; it is registered in
     * onResume and unregistered in onPause.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                loadShares();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };

    private IntentFilter createReloadFilter() {
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("com.norrarix.bike.reload");
        return theFilter;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A failure anywhere in setup is printed and the remaining steps are skipped.
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_sharelist);
            Application.setAppContext(this);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(R.string.title_sharess);
            this.shareList = (ListView) findViewById(R.id.shareList);
            airpair = getIntent().getStringExtra("airpair");

            loadShares();

            shareList.setAdapter(adapter);
            registerForContextMenu(shareList);
            shareList.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    openContextMenu(v);
                    return false;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.option_sharelist, menu);
        return true;
    }

    /**
     * Holds the last address entered in the add dialog, trimmed and lower-cased.
     */
    protected String email = null;

    protected void showAddShareDialog() {

        // Builds a dialog with a single-line email field; OK runs the checks and insert, and
        // Cancel does nothing.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.title_addNewShare);
        alert.setMessage("");

        final EditText input = new EditText(this);
        input.setHint(R.string.hint_email);
        input.setSingleLine(true);
        alert.setView(input);

        alert.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            email = input.getText().toString().trim()
                                    .toLowerCase();

                            // Invalid addresses and the user's own address are dropped with no
                            // message.
                            if (!Messages.isValidEmail(email)) return;

                            User currentUser = User.getCurrentUser();
                            if (currentUser.email.equals(email)) return;

                            // Looks up a share with the same email and airpair, and a new one is
                            // only created when none exists, so an address is never added twice
                            // for this bike.
                            Share existingShare = Share.getOneBy(false, false,
                                    "email", email, "airpair", airpair);

                            if (existingShare == null) {
                                Share share = new Share();
                                share.email = email;
                                share.airpair = airpair;
                                // createAndNotify stores the share, and the adapter gains the row
                                // without a reload.
                                share.createAndNotify(true);
                                adapter.add(share);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

        alert.setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

        alert.show();
    }

    /**
     * Deletes the stored share matching the row's email and this airpair, then drops that row. If
     * the deletion throws, the row stays.
     */
    public void removeShare(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        String email = ((Share)shareList.getItemAtPosition(info.position)).email;
        try {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("email", email);
            hashMap.put("airpair", airpair);
            Share.deleteByHashMap(hashMap, true, true);
            // The row leaves the list once the stored share is deleted.
            adapter.remove(adapter.getItem(info.position));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handles only the unshare item and still returns the superclass result.
        if (item.getItemId() == R.id.unshare)
        {
            removeShare(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        MenuInflater inflater = getMenuInflater();
        // The menu title is the title_unshare format with the row's email filled in.
        inflater.inflate(R.menu.cntx_shared, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        String email = ((Share)shareList.getItemAtPosition(info.position)).email;

        MenuItem menuItem = menu.findItem(R.id.unshare);
        menuItem.setTitle(String.format(getString(R.string.title_unshare), email));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home acts as back. addShare opens the dialog and then breaks out to the superclass call.
        switch (item.getItemId())
        {
            case (android.R.id.home):
            {
                onBackPressed();
                return true;
            }
            case R.id.addShare:
            {
                try
                {
                    showAddShareDialog();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, so the receiver is only registered while the screen is resumed.
		unregisterReceiver(reloadReceiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();
        registerReceiver(reloadReceiver, createReloadFilter());
	}

    @Override
    public void onStart()
    {
        super.onStart();

    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
