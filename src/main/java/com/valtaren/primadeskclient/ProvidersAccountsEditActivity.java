/*
 * Lists the user's document and photo accounts so each one can be edited. onCreate installs the
 * adapter and starts a task that, off the UI thread, fetches both account lists and the provider
 * list. The task drops SD card, local and backup accounts and then swaps in new account and
 * provider lists. Tapping a row or its edit button opens ProviderEditActivity. The provider list
 * decides whether that screen uses OAuth for credentials.
 */
package com.valtaren.primadeskclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

/**
 * Activity for displaying all the existing accounts of a user and allows the user
 * to edit account name and credentials
 */
public class ProvidersAccountsEditActivity extends BaseTaskListActivity<ProvidersAccountsEditActivity> {
	
	// Adapter for listview
	protected EditAccountsAdapter mAccountsAdapter;
	// List for accounts
	protected List<Account> mAccountsList = new LinkedList<Account>();

	/**
	 * Filled by the refresh task and read by onEditAccount to find each account's authentication
	 * type.
	 */
	protected List<Provider> mProvidersList = new LinkedList<Provider>();


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_with_valtaren_header);
        
        mAccountsAdapter = new EditAccountsAdapter(this);
        this.setListAdapter(mAccountsAdapter);
        // The list shows nothing until this task replaces mAccountsList.
        new RefreshAccountsTask(getActivity()).execute();
    }
	
	// Adapter for editing the accounts list
    private class EditAccountsAdapter extends BaseAdapter {

    	private LayoutInflater mInflater;

        EditAccountsAdapter(Context localContext) {
            mInflater = LayoutInflater.from(localContext);
        }

        @Override
        public int getCount() {
            // Reads the outer list on each call, so the count follows the list that onPostExecute
            // swaps in.
            return mAccountsList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the Account. Rows read the Account from
            // mAccountsList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches child views only for new rows. Recycled rows reuse the holder
            // stored in the view's tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.provider_with_delete_list_item, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.providerName);
                holder.quota = (TextView) convertView.findViewById(R.id.providerQuota);
                holder.icon = (ImageView) convertView.findViewById(R.id.providerIcon);
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.providerDelete);
                holder.editButton = (Button) convertView.findViewById(R.id.providerEdit);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            View v = convertView;
            // Alternates backgrounds, so row 0 gets the even selector and row 3 the odd one.
            if (position % 2 == 0) {
                v.setBackgroundResource(R.layout.listview_selector_even);
            } else {
                v.setBackgroundResource(R.layout.listview_selector_odd);
            }

            final Account account = mAccountsList.get(position);
            IconUtilities imageUtil = IconUtilities.getInstance();
			// Every account's icon is looked up with Content.TYPE_PHOTO, document accounts
			// included.
			int imageId = imageUtil.getProviderIcon(account.getProviderUniqueId(), Content.TYPE_PHOTO);
			holder.icon.setImageResource(imageId);
            holder.text.setText(account.getName());
            // The quota text is always cleared here.
            holder.quota.setText("");
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.editButton.setVisibility(View.VISIBLE);
            
            // Delete does nothing here
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            // The edit button and a tap on the whole row both lead to onEditAccount.
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	onEditAccount(account);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	onEditAccount(account);
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView text;
            TextView quota;
            ImageView icon;
            ImageButton deleteButton;
            Button editButton;
        }
    }
        
	void onEditAccount(Account account) {
		if(account != null){
			Intent intent = new Intent(this,ProviderEditActivity.class);
			intent.putExtra("EXTRA_DISPLAY_NAME", account.getName());
			// ProviderEditActivity uses this value as its account id, both in the OAuth redirect
			// path and in the rename call.
			intent.putExtra("EXTRA_ACCOUNT_ID", account.getProviderId());
            intent.putExtra("EXTRA_ACCOUNT_UNIQUE_ID", account.getProviderUniqueId());
			// Set boolean to indicate edit credentials should use OAuth or local authentication
			boolean isOauthProvider = true;
			for(Provider provider : mProvidersList){
				if(provider.getProviderUniqueId() == account.getProviderUniqueId()){
					isOauthProvider = provider.getProviderAuthType() != 0;
				}
			}
			intent.putExtra("EXTRA_ACCOUNT_OAUTH_TYPE", isOauthProvider);
	        startActivity(intent);
		}else{
			Log.w("Accounts edit", "Could not find account ");
		}

	}
	
	class RefreshAccountsTask extends RotationAwareAsyncTask<ProvidersAccountsEditActivity, Void, Void, List<Account>> {
		/**
		 * Set on the background thread and handed to the activity only in onPostExecute.
		 */
		List<Provider> providers = null;
        RefreshAccountsTask(ProvidersAccountsEditActivity activity) {
            attach(activity);
        }

        @Override
        public int getProgressMessageId() {
            return R.string.document_providers_refresh;
        }

        @Override
        protected List<Account> doInBackground(Void... args) {
            List<Account> doc = ValtaRenService.getDocumentAccountList().getAccounts();
	        List<Account> photo = ValtaRenService.getPhotoAccountList();

	        providers = ValtaRenService.getProviders(null).getProviders();
	        List<Account> result = new LinkedList<Account>();
	       
        	if(doc != null && photo != null) {
        		// The photo accounts are appended in place to the returned document list before
        		// filtering.
        		doc.addAll(photo);
	        	for (Account account : doc) {
	        		// Skip SD card, local and backup accounts
        			if (!account.isSDCard() && !Account.isLocalAccount(account.getProviderId()))
	        		{
        				// PROVIDER_VALTAREN_DOCS_BACKUP equals PROVIDER_BACKUP (133), so accounts
        				// with either id are dropped here.
        				if(account.getProviderUniqueId() != Provider.PROVIDER_VALTAREN_DOCS_BACKUP && 
                    		account.getProviderUniqueId() != Provider.PROVIDER_BACKUP2 &&
                    		account.getProviderUniqueId() != Provider.PROVIDER_BACKUP3){
	        				result.add(account);
        				}
	        		}
	        	}
        	}else{	
        		// If either account list is null, the whole refresh yields null and the error
        		// dialog appears.
        		return null;
        	}
	        return result;
        }

        @Override
        protected void onPostExecute( List<Account> result) {
        	// Both lists are replaced together, and only when the fetch succeeded and the activity
        	// is still attached. Otherwise the error dialog is shown and the old lists stay.
        	if (result != null && getActivity() != null) {
	        		mAccountsList = result;
	        		mProvidersList = providers;
	        		mAccountsAdapter.notifyDataSetChanged();
	    		}
        	else{
        		showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
        	}
        	detach();
        }
	}
	
}
