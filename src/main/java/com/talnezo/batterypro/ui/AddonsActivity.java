/*
 * Lists battery addons under sticky section headers and lets the user pick the active one. Each
 * onResume calls loadAddons, which rebuilds the adapter from the manager's built-in and installed
 * addons, sorts them, then sends an ordered broadcast. addonReceiver collects the broadcast's
 * final result and appends further entries parsed from strings. AddonAdapter draws each row and
 * checks the one the manager reports as current. A row tap, a title or radio tap, and the context
 * menu's apply item all go through applyAddon, which updates the manager and redraws the list.
 */
package com.talnezo.batterypro.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.talnezo.addon.data.AddonItem;
import com.talnezo.batterypro.AddonId;
import com.talnezo.batterypro.AddonManager;
import com.talnezo.batterypro.AppLinks;
import com.talnezo.batterypro.BatteryNotifierService;
import com.talnezo.batterypro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddonsActivity extends ListActivity implements View.OnClickListener {
	private static final String TAG = AddonsActivity.class.getSimpleName();

	private AddonManager iconSetManager;
	private SharedPreferences preferences;
	private AddonAdapter adapter;

	/**
	 * Package names of addons found by queryInstalledAddons in the current load; broadcast replies
	 * from these packages are skipped so the same addon is not listed twice. It is cleared at the
	 * start of each loadAddons.
	 */
	private final Set<String> installedPackages = new HashSet<String>();

	/**
	 * Final receiver of the ordered broadcast from requestAddons; it runs after the other
	 * receivers, so the result extras hold whatever they put there.
	 */
	final BroadcastReceiver addonReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			List<String> addonInfoList = null;
			Bundle resultExtras = getResultExtras(false);
			if (resultExtras != null) {
				addonInfoList = resultExtras.getStringArrayList("icons-addon.list");
			}
			if (addonInfoList != null) {
				for (String addonInfoString : addonInfoList) {
					try {
						// Each entry is a newline-separated list of addon fields
						String[] fields = addonInfoString.split("\n", 13);
						// A reply with fewer than eight lines makes one of these index reads throw
						// ArrayIndexOutOfBoundsException, which the RuntimeException catch logs,
						// so only that entry is dropped.
						String packageName = fields[1];
						if (!installedPackages.contains(packageName)) {
							if (packageName == null) {
								throw new IllegalArgumentException("FIELD_PACKAGE_NAME");
							}
							String serviceClass = fields[2];
							if (serviceClass == null) {
								throw new IllegalArgumentException("FIELD_SERVICE_CLASS");
							}
							final String addonTitle = fields[4];
							final String addonDescription = fields[5];
							final String settingsUrl = fields[7];
							// The service field may carry a variant after a slash: "A/b" passes A
							// and b, while "A" alone passes A and "default".
							String[] serviceArr = serviceClass.split("/", 2);
							AddonId icons = AddonId.create(packageName, serviceArr[0], (serviceArr.length == 2
									? serviceArr[1] : "default"));
							// Adds without notifying; the single notifyDataSetChanged after the
							// loop redraws once for the whole batch.
							adapter.add(new StaticAddonInfo(icons, addonTitle, addonDescription, settingsUrl), false);
						}
					} catch (RuntimeException e) {
						Log.w(TAG, "Illegal addon info: " + addonInfoString, e);
					}
				}
				adapter.notifyDataSetChanged();
			}
			// Runs whether or not any list came back, so the spinner started by loadAddons stops
			// here.
			setProgressBarIndeterminateVisibility(false);
		}
	};

	/**
	 * REORDER_TO_FRONT brings an existing instance of this activity forward instead of stacking a
	 * new one.
	 */
	public static Intent newIntent(Context packageContext) {
		return new Intent(packageContext, AddonsActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	/**
	 * Redraws so getView re-reads the current addon and moves the checked radio and enabled
	 * settings button.
	 */
	private void applyAddon(AddonId addon) {
		iconSetManager.setCurrentAddon(addon);
		adapter.notifyDataSetChanged();
	}

	/**
	 * FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12, hence the annotation; it lets addon apps
	 * that were never launched still receive the query. Only holders of the named permission
	 * receive it, and the initial result is RESULT_OK with no extras, so addonReceiver sees null
	 * extras if no receiver adds any.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void requestAddons() {
		sendOrderedBroadcast(
				new Intent("com.example.battery.action.ENUMERATE_ADDONS").addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
						.putExtra("api.version", 1)
						.putExtra("sender.package", getPackageName())
						.putExtra("sender.pid", android.os.Process.myPid()),
				"com.sample.battery.permission.ADDON", addonReceiver, null, Activity.RESULT_OK,
				null, null);
	}

	/**
	 * Needs the adapter and manager from onCreate. It clears earlier results so repeated resumes
	 * don't duplicate entries, fills the list synchronously, and only then starts the asynchronous
	 * broadcast that adds more.
	 */
	protected void loadAddons() {
		setProgressBarIndeterminateVisibility(true);
		adapter.clear();
		installedPackages.clear();
		List<AddonInfo> addons = new ArrayList<AddonInfo>();
		for (AddonItem descr : iconSetManager.getBuiltinAddons()) {
			// Built-ins are marked as such, and the adapter uses that flag for the section header
			// (id 0).
			addons.add(new PackageAddonInfo(descr).setBuiltin(true));
		}
		for (AddonItem descr : iconSetManager.queryInstalledAddons()) {
			addons.add(new PackageAddonInfo(descr));
			installedPackages.add(descr.getPackageName());
		}
		// Built-ins sort before all others, and two built-ins compare equal, so the stable
		// Collections.sort keeps the manager's order for them. Other addons are ordered by package
		// name, e.g. "a.x" before "b.y".
		Collections.sort(addons, new Comparator<AddonInfo>() {
			private int compareEntries(AddonInfo lhs, AddonInfo rhs) {
				if (!lhs.isBuiltin() && !rhs.isBuiltin()) {
					return lhs.getAddon().getPackageName().compareTo(rhs.getAddon().getPackageName());
				} else {
					return lhs.isBuiltin() == rhs.isBuiltin() ? 0 : (lhs.isBuiltin() ? -1 : 1);
				}
			}

			@Override
			public int compare(AddonInfo lhs, AddonInfo rhs) {
				return compareEntries(lhs, rhs);
			}
		});
		// The adapter adopts this list itself, so entries added later by the receiver go after the
		// sorted ones, unsorted.
		adapter.setEntries(addons);
		requestAddons();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// If no activity handles the market link, a dialog explains instead of crashing.
		if (id == R.id.get_more_icons) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, AppLinks.marketUri));
			} catch (ActivityNotFoundException e) {
				new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.market_required)
						.setPositiveButton(android.R.string.ok, null).create().show();
			}
		} else if (id == R.id.ok) {
			finish();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		AddonInfo addon = adapter.getEntry(menuInfo.position);
		switch (item.getItemId()) {
			// Id 1 is the apply item added in onCreateContextMenu.
			case 1:
				applyAddon(addon.getAddon());
				break;

		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.addons);
		iconSetManager = AddonManager.getInstance(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		adapter = new AddonAdapter(this);
		// The layout's list must be a StickyListHeadersListView, or this cast throws.
		final StickyListHeadersListView listView = (StickyListHeadersListView) getListView();
		registerForContextMenu(listView);
		listView.setAdapter(adapter);
		BatteryNotifierService.start(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		AddonInfo addon = adapter.getEntry(mi.position);
		menu.setHeaderTitle(addon.getTitle());
		menu.add(0, 1, 0, R.string.apply);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		applyAddon(adapter.getEntry(position).getAddon());
	}

	@Override
	protected void onResume() {
		super.onResume();
		Context appContext = getBaseContext();
		// A missing preference counts as true, so the service is restarted unless the user has
		// turned it off.
		if (preferences.getBoolean("service_started", true)
				&& !BatteryNotifierService.isServiceRunning(appContext)) {
			BatteryNotifierService.start(appContext);
		}
		// Reloading on each resume picks up addons installed or removed while the activity was
		// away.
		loadAddons();
	}

	/**
	 * Caches a row's child views; it is stored as the row's tag so recycled rows skip
	 * findViewById.
	 */
	private static class ViewHolder {
		final TextView title;
		final ImageView icon;
		final RadioButton activeRadio;
		final ImageButton settingsButton;
		final View settingsLayout;

		public ViewHolder(View itemView) {
			title = (TextView) itemView.findViewById(R.id.title);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			settingsButton = (ImageButton) itemView.findViewById(R.id.settingsButton);
			activeRadio = (RadioButton) itemView.findViewById(R.id.active);
			settingsLayout = itemView.findViewById(R.id.settingsLayout);
		}
	}

	protected class AddonAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		private final LayoutInflater inflater;
		/**
		 * Replaced wholesale by setEntries; the positions used by the list and the context menu
		 * index into this list.
		 */
		private List<AddonInfo> entries = new ArrayList<AddonInfo>();

		private AddonAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public AddonInfo getEntry(int index) {
			return entries.get(index);
		}

		public void clear() {
			entries.clear();
			notifyDataSetChanged();
		}

		public void add(AddonInfo addonInfo, boolean notifyChange) {
			entries.add(addonInfo);
			if (notifyChange) {
				notifyDataSetChanged();
			}
		}

		public void setEntries(List<AddonInfo> entries) {
			this.entries = entries;
			notifyDataSetChanged();
		}

		@Override
		public long getHeaderId(int position) {
			// Id 0 groups built-ins and 1 the rest; the sticky list starts a new header where the
			// id changes, so the sort in loadAddons keeps each group together.
			return getEntry(position).isBuiltin() ? 0 : 1;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(android.R.layout.preference_category, parent, false);
			}
			TextView header = (TextView) convertView.findViewById(android.R.id.title);
			if (getHeaderId(position) == 0) {
				header.setText(R.string.builtin_section);
			} else {
				header.setText(R.string.downloaded_section);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return getEntry(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click and menu handlers here use positions instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				// Inflated without a parent, so layout params from the row's root are not applied.
				convertView = inflater.inflate(R.layout.icon_set_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}

			final Context context = AddonsActivity.this;
			final AddonInfo addon = entries.get(position);
			// Looked up on every bind, so each redraw reflects the latest applyAddon.
			final AddonId currentAddon = iconSetManager.getCurrentAddon(true);
			boolean active = addon.getAddon().equals(currentAddon);
			String title = addon.getTitle();
			// Strip the " Text" suffix from titles
			if (title != null && title.endsWith(" Text")) {
				// "Dark Text" has 9 characters, so this keeps the first 4 and gives "Dark".
				title = title.substring(0, title.length() - 5);
			}
			holder.title.setText(title);
			final View.OnClickListener radioListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					applyAddon(addon.getAddon());
				}
			};

			holder.title.setOnClickListener(radioListener);
			holder.activeRadio.setOnClickListener(radioListener);
			holder.activeRadio.setChecked(active);
			// INVISIBLE rather than GONE keeps the settings area's space in the row.
			holder.settingsLayout.setVisibility(addon.isAvailable() ? View.VISIBLE : View.INVISIBLE);
			holder.settingsButton.setEnabled(active);
			// Only the active addon's settings can be opened; otherwise the listener is cleared so
			// a recycled row keeps no handler from another addon.
			if (active) {
				holder.settingsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Installed addons open settings through the manager; addons reported by
						// broadcast open AddonOptionsActivity with their settings URL.
						if (addon instanceof PackageAddonInfo) {
							iconSetManager.startAddonSettings(AddonsActivity.this, ((PackageAddonInfo) addon).getDescriptor());
						} else if (addon instanceof StaticAddonInfo) {
							StaticAddonInfo addonInfo = (StaticAddonInfo) addon;
							AddonId addonId = addonInfo.getAddon();
							String settingsUrl = addonInfo.getUrl();
							context.startActivity(AddonOptionsActivity.createIntent(context, addonId, settingsUrl));
						}
					}
				});
			} else {
				holder.settingsButton.setOnClickListener(null);
			}

			// The icon is loaded on every bind, on the UI thread.
			Drawable icon = addon.loadIcon(context);

			holder.icon.setImageDrawable(icon);

			return convertView;
		}
	}
}
