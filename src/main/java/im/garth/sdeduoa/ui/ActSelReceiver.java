/*
 * Lets the user tick receivers from contact groups passed in as JSON, and hands the edited groups
 * back as JSON. init parses the intent extra and finishes with a toast if it is missing or empty;
 * otherwise it shows every group expanded in an expandable list. The button toggles all groups at
 * once, and the finish menu action serializes the same list into the result intent.
 */
package im.garth.sdeduoa.ui;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.google.gson.reflect.TypeToken;

import im.garth.sdeduoa.BaseActivity;
import im.garth.sdeduoa.Constants;
import im.garth.sdeduoa.GlobalContext;
import im.garth.sdeduoa.R;
import im.garth.sdeduoa.adapter.ContactListAdapter;
import im.garth.sdeduoa.bean.ContactGroup;

import java.util.ArrayList;
import java.util.List;

public class ActSelReceiver extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.act_sel_receiver;
    }

    private ExpandableListView eListView;
    private Button btnAll;
    private ContactListAdapter adapter;

    /**
     * ok() serializes this list, including any flags changed on its groups.
     */
    private List<ContactGroup> contacts = new ArrayList<ContactGroup>();

    /**
     * False means the next press of the all button checks everything; true means it unchecks.
     */
    private boolean allFlag = false;

    @Override
    public void init() {
        super.init();
        GlobalContext.getInstance().addActivity(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = this.getIntent();
        if (intent == null) {
            finishByTip();
            return;
        }

        // Gson returns null for a null string, which the following check handles along with an
        // empty array.
        contacts = gson.fromJson(intent.getStringExtra(Constants.EXTRAS_NEW_RECEIVERS)
                , new TypeToken<List<ContactGroup>>() {
        }.getType());

        if (contacts == null || contacts.size() < 1) {
            finishByTip();
            return;
        }

        btnAll = (Button) findViewById(R.id.btnAll);
        btnAll.setOnClickListener(this);

        eListView = (ExpandableListView) findViewById(R.id.lvContacts);
        adapter = new ContactListAdapter(this, contacts);
        eListView.setAdapter(adapter);
        // A null indicator hides the default expand arrow.
        eListView.setGroupIndicator(null);

        // Every group starts expanded so all contacts are visible without tapping.
        for (int i = 0; i < contacts.size(); i++) {
            eListView.expandGroup(i);
        }
    }

    private void finishByTip() {
        toast("系统出错，请完全退出重试");
        GlobalContext.getInstance().removeActivity(this);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAll:
                // Example: on the first press allFlag is false, so every group and its children
                // get CONTACT_FLAG_CHECKED, then allFlag becomes true and the next press unchecks
                // them all. Ticks made one by one in between are overwritten.
                for (ContactGroup cg : contacts) {
                    cg.setFlag(allFlag ? Constants.CONTACT_FLAG_UNCHECKED : Constants.CONTACT_FLAG_CHECKED);
                    cg.setChildFlag(allFlag ? Constants.CONTACT_FLAG_UNCHECKED : Constants.CONTACT_FLAG_CHECKED);
                }
                allFlag = !allFlag;
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.act_sel_receiver, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_finish) {
            ok();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void ok() {
        Intent intent = new Intent();
        // The result carries RESULT_OK and the JSON under the result key; in this class only this
        // action sets a result.
        intent.putExtra(Constants.EXTRAS_NEW_RECEIVERS_RESULT, gson.toJson(contacts));
        setResult(RESULT_OK, intent);
        GlobalContext.getInstance().removeActivity(this);
        finish();
    }
}
