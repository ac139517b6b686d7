/*
 * Main hub screen: five tiles on the page open the lock, image, video, file, password-book and
 * private-contacts features, and a navigation drawer opens hide-start, settings, guide and about
 * screens. Drawer rows are matched to actions through the static page indices set in onCreate,
 * which must agree with the row order built by MyDrawerListAdapter for the same OS version. On
 * KitKat and later the contacts tile appears only when a SafeBoxContacts.db file exists, and a
 * restore started from it reports back through mHandler, which hides the tile. The loader
 * callbacks collect contact ids from the provider and show a one-time confirmation dialog that
 * hands them to ContactsUtil. Lifecycle methods forward to AnalysisUtil.
 */
package com.melrolia.safebox.activity;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.applock.AppLockUtil;
import com.melrolia.safebox.contacts.SafeBoxMainActivity;
import com.melrolia.safebox.contacts.async.RequestHandler;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.service.BootService;
import com.melrolia.safebox.contacts.utils.ContactsUtil;
import com.melrolia.safebox.fragment.DeleteOrRestorePrivateContacts;
import com.melrolia.safebox.fragment.HidePrivateIcon;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.view.CustActionBar;

import java.io.File;
import java.lang.reflect.Method;

public class MainActivity extends BaseActivity  implements
LoaderManager.LoaderCallbacks<Cursor>{
	
	private CustActionBar mCustActionBar;
	private MyDrawerListAdapter mDrawerListAdapter;
	private ListView mDrawerList;
	/**
	 * Holds this activity; assigned first in onCreate, before super.onCreate runs, so it is set
	 * for every later listener and callback.
	 */
	private BaseActivity mContext;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Replaced by a new helper on each contacts-tile tap on KitKat and later when the database
	 * file exists.
	 */
	private DeleteOrRestorePrivateContacts mDeleteOrRestorePrivateContacts;
	
	/**
	 * Page name passed to AnalysisUtil next to AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW, so each event
	 * and pause/resume is reported under both names.
	 */
	private final static String SAFE_BOX_MAIN_VIEW="safe_box_main_view";
	/**
	 * Per instance and not saved in the bundle, so a recreated activity starts at false again.
	 */
	private boolean mKitKatDialogShown=false;
	/**
	 * Static and not final, so onCreate can swap the about and guide indices; they must equal row
	 * positions in MyDrawerListAdapter. Before Lollipop the drawer has rows 0 to 2 only, so
	 * PAGE_GUIDE = 3 never matches a click.
	 */
	private static int PAGE_HIDE_START=0;
	private static int PAGE_SETTING=1;
	private static int PAGE_SETTING_ABOUT=2;
	private static int PAGE_GUIDE=3;
	
	/**
	 * Stays null until onLoadFinished fills it; the dialog's OK handler passes whatever it holds
	 * at that moment.
	 */
	private long[] contact_ids =null;
	
	private static final int LOADER_ID = 123456;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext=this;
		super.onCreate(savedInstanceState);

		mCustActionBar=getCustActionBar();
        mCustActionBar.setActionBarMode(CustActionBar.ACTION_CUST_MAINPAGE);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);  
        this.getActionBar().setDisplayShowHomeEnabled(false);
	        
        // On Lollipop the drawer lists the guide before the about page
        if(com.melrolia.safebox.contacts.utils.Utils.hasLollipop()){
			PAGE_SETTING_ABOUT=3;
			PAGE_GUIDE=2;
		}else{			
			PAGE_SETTING_ABOUT=2;
			PAGE_GUIDE=3;
		}
        
        // Passes no configuration because this is the first build of the views.
        initViews(savedInstanceState, null);
      
        // The copy runs only when AppLockUtil reports the file missing, so later launches leave an
        // existing copy alone.
        if(AppLockUtil.isBrowserFileMissing()){
			 AppLockUtil.copyFileToSdcard(mContext);
		 }
        
        // BootService is started only on versions before KitKat.
        if (!com.melrolia.safebox.contacts.utils.Utils.hasKitKat()) {
			getApplicationContext().startService(new Intent(getApplicationContext(), BootService.class));
		}
        
	}

	@Override
	protected void initViews(Bundle savedInstanceState, Configuration newConfig) {
		setContentView(R.layout.main_activity);
		
		// All tiles reuse the same child ids, so each icon and label is looked up inside its own
		// tile rather than on the activity.
		LinearLayout lock=(LinearLayout)findViewById(R.id.main_page_lock);
		lock.setOnClickListener(mClickListener);
		ImageView lockview=(ImageView)lock.findViewById(R.id.main_page_item_imageview);
		lockview.setImageResource(R.drawable.mainpage_lock_select_drawable);
		TextView locktextview=(TextView)lock.findViewById(R.id.main_page_item_TextView);
		locktextview.setText(R.string.lock);
		
		// The image tile gets only a listener here; its icon and label come from the layout.
		LinearLayout image=(LinearLayout)findViewById(R.id.main_page_image);
		image.setOnClickListener(mClickListener);
		
		LinearLayout video=(LinearLayout)findViewById(R.id.main_page_video);
		video.setOnClickListener(mClickListener);
		ImageView videoview=(ImageView)video.findViewById(R.id.main_page_item_imageview);
		videoview.setImageResource(R.drawable.mainpage_video_select_drawable);
		TextView videotextview=(TextView)video.findViewById(R.id.main_page_item_TextView);
		videotextview.setText(R.string.videos);
				
		LinearLayout folder=(LinearLayout)findViewById(R.id.main_page_folder);
		folder.setOnClickListener(mClickListener);
		ImageView folderview=(ImageView)folder.findViewById(R.id.main_page_item_imageview);
		folderview.setImageResource(R.drawable.mainpage_folder_select_drawable);
		TextView foldertextview=(TextView)folder.findViewById(R.id.main_page_item_TextView);
		foldertextview.setText(R.string.files);
				
		LinearLayout password=(LinearLayout)findViewById(R.id.main_page_passsword);
		password.setOnClickListener(mClickListener);
		ImageView passwordview=(ImageView)password.findViewById(R.id.main_page_item_imageview);
		passwordview.setImageResource(R.drawable.mainpage_codebook_select_drawable);
		TextView passwordtextview=(TextView)password.findViewById(R.id.main_page_item_TextView);
		passwordtextview.setText(R.string.passwordbook);
		
		LinearLayout friend=(LinearLayout)findViewById(R.id.main_page_friend);
		friend.setOnClickListener(mClickListener);
		ImageView friendview=(ImageView)friend.findViewById(R.id.main_page_item_imageview);
		friendview.setImageResource(R.drawable.mainpage_chun_select_drawable);
		TextView friendtextview=(TextView)friend.findViewById(R.id.main_page_item_TextView);
		friendtextview.setText(R.string.secretfriends);
		
		mDrawerLayout=(DrawerLayout)findViewById(R.id.drawer_layout);
		mDrawerList=(ListView)findViewById(R.id.left_drawer);
		mDrawerListAdapter=new MyDrawerListAdapter();
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		mDrawerList.setAdapter(mDrawerListAdapter);

		// The overrides below only delegate to super, so the drawer behaves like a plain
		// ActionBarDrawerToggle.
		mDrawerToggle=new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.safebox_ic_classification,  /* nav drawer image to replace 'Up' caret */
                R.string.app_name,  /* "open drawer" description for accessibility */
                R.string.app_name  /* "close drawer" description for accessibility */
                ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
            
            @Override
			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);
			}
        };
        // The toggle must be the drawer listener for its indicator to follow the drawer opening
        // and closing.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The same view changes are made by mHandler after a restore: the contacts tile is GONE,
        // and main_invisible stays INVISIBLE, so it still takes up layout space.
        if(com.melrolia.safebox.contacts.utils.Utils.hasKitKat() && !isExistPrivateContactsData()){

        	((LinearLayout)findViewById(R.id.main_invisible)).setVisibility(View.INVISIBLE);
            friend.setVisibility(View.GONE);
        }
        
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the drawer toggle is asked; any item it does not consume reports false without
		// reaching super.
		return mDrawerToggle.onOptionsItemSelected(item);
	}

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the saved state is restored, so the indicator matches whether the drawer
		// reopened open or closed.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		 // Focus, checked item and drawer state are read before super, then reapplied afterward to
		 // the views found by id again. Focus is reapplied only when a view with an id held it.
		 int position=-1;
		 Boolean drawerState=false;
		 int id=getCurrentFocus()==null?View.NO_ID:getCurrentFocus().getId();
		 position=mDrawerList.getCheckedItemPosition();
		 drawerState=mDrawerLayout.isDrawerOpen(mDrawerList);

		 super.onConfigurationChanged(newConfig);
		 if(findViewById(id)!=null)
			 findViewById(id).requestFocus();
		 mDrawerList.setItemChecked(position, true);
		 if(drawerState)
			 mDrawerLayout.openDrawer(mDrawerList);
		 
		 mDrawerToggle.syncState();
	}
	
	 @Override
	protected void onStart() {
		 // Overwrites start_mode with an empty string before super.onStart, so any read of that
		 // extra from this point on sees the cleared value.
		 if(getIntent()!=null)
			 getIntent().putExtra("start_mode", "");
		 
		super.onStart();
		 AnalysisUtil.onStart(mContext);
	}
	 
	@Override
	public void onBackPressed() {
		// Back always finishes the activity, even with the drawer open, and skips any superclass
		// handling.
		finish();
	}

	/**
	 * Uses an if chain because the page indices are not compile-time constants and cannot be
	 * switch labels. Example: on Lollipop PAGE_GUIDE is 2, so a tap on row 2 opens
	 * TutorialActivity; before Lollipop row 2 equals PAGE_SETTING_ABOUT and opens an about screen.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	
        	// Stored before dispatching so the adapter redraws; the bold label it controls appears
        	// only on Lollipop.
        	mDrawerListAdapter.setSelectedPosition(position);
        	
        	if(position==PAGE_HIDE_START){
        		Intent intenthidestart = new Intent(MainActivity.this, HideStartActivity.class);
    			startActivity2(intenthidestart);	
    			AnalysisUtil.onEvent(mContext, "hide_safebox_button", "hide_safebox_button", 1);
    			// Each tracked action sends two events: one keyed by a plain string, and one keyed
    			// by a numeric function code under the page names.
    			AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW, Short.valueOf((short) AppInfoConst.FUNC_HIDE_SAFEBOX_BUTTON), SAFE_BOX_MAIN_VIEW);
        	}
        	else if(position==PAGE_SETTING){
        		Intent intentsetting = new Intent(MainActivity.this, SettingActivity.class);
        		startActivity2(intentsetting);
        		AnalysisUtil.onEvent(mContext, "setting_button", "setting_button", 1);
        		AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW, Short.valueOf((short) AppInfoConst.FUNC_SETTING_BUTTON), SAFE_BOX_MAIN_VIEW);
        	}
        	else if(position==PAGE_SETTING_ABOUT){
        		// Chooses between the two about activities by whether the device manufacturer
        		// appears in R.array.mobile_phone_type.
        		if(isFIHPhone()){
        			Intent intentabout = new Intent(MainActivity.this, AboutActivity.class);
    				startActivity2(intentabout);
        		}else{
        			Intent intentabout = new Intent(MainActivity.this, EvenwellAboutActivity.class);
    				startActivity2(intentabout);
        		}
        	}else if(position==PAGE_GUIDE){
        		Intent intentguide = new Intent(MainActivity.this, TutorialActivity.class);
    			startActivity2(intentguide);
        	}
        	
        }
	}
	
	
	/**
	 * Shared by the five tiles and dispatched on the clicked view's id; each media tile first
	 * refreshes the SD card path with its own type code, then launches its activity.
	 */
	public View.OnClickListener mClickListener =new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.main_page_passsword:
				intent=new Intent(MainActivity.this,PwdBkMainActivity.class);
				startActivity2(intent);
				AnalysisUtil.onEvent(mContext, "password_book_button", "password_book_button", 1);
				AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW, Short.valueOf((short) AppInfoConst.FUNC_PASSWORD_BOOK_BUTTON), SAFE_BOX_MAIN_VIEW);
				break;
			case R.id.main_page_image:
				Utils.updateSDCardPath(mContext, 0);
				 intent = new Intent(MainActivity.this,AlbumGridActivity.class);
                 intent.putExtra("type_fragment", 4);
                 startActivity2(intent);
                 AnalysisUtil.onEvent(mContext, "photo_button", "photo_button", 1);
                 AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW, Short.valueOf((short) AppInfoConst.FUNC_PHOTO_BUTTON), SAFE_BOX_MAIN_VIEW);
				break;
			case R.id.main_page_video:
				Utils.updateSDCardPath(mContext, 1);
				intent = new Intent(MainActivity.this,ImageGridActivity.class);
                intent.putExtra("type_fragment", 1); 
                startActivity2(intent);
                AnalysisUtil.onEvent(mContext, "video_button", "video_button", 1);
                AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW, Short.valueOf((short) AppInfoConst.FUNC_VIDEO_BUTTON), SAFE_BOX_MAIN_VIEW);
				break;
			case R.id.main_page_friend:
				// The contacts tile sends no analytics event; before KitKat it opens the contacts
				// screen directly, and otherwise it acts only when the database file exists.
				boolean hasKitKat = com.melrolia.safebox.contacts.utils.Utils.hasKitKat();
				
				if (!hasKitKat) {
					intent = new Intent(MainActivity.this,SafeBoxMainActivity.class);
					startActivity2(intent);
				}else { 
				  	if(isExistPrivateContactsData()){
				  		mDeleteOrRestorePrivateContacts = new DeleteOrRestorePrivateContacts(mContext);
				  		mDeleteOrRestorePrivateContacts.queryAndRestore();

                        // The callback posts message 1 instead of touching views itself, so the
                        // views change on the thread mHandler belongs to.
                        mDeleteOrRestorePrivateContacts.setCallBack(new HidePrivateIcon(){

                            @Override
                            public void hidePrivate() {
                                Message msg=new Message();
                                msg.what=1;
                                mHandler.sendMessage(msg);
                            }

                        });
                        

                      } 
				}
				break;
            case R.id.main_page_folder:
            	Utils.updateSDCardPath(mContext, 3);
            	 intent = new Intent(MainActivity.this, FileEnActivity.class);
                 startActivity2(intent);
                 AnalysisUtil.onEvent(mContext, "file_button", "file_button", 1);
                 AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW, Short.valueOf((short) AppInfoConst.FUNC_FILE_BUTTON), SAFE_BOX_MAIN_VIEW);
        	    break;
            case R.id.main_page_lock:
            	intent = new Intent(MainActivity.this, AppsLockActivity.class);
                startActivity2(intent);
                AnalysisUtil.onEvent(mContext, "applock_manage_button", "applock_manage_button", 1);
                AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW, Short.valueOf((short) AppInfoConst.FUNC_APPLOCK_MANAGE_BUTTON), SAFE_BOX_MAIN_VIEW);
            	break;
			default:
				break;
			}
		}
		
	};
	
	private boolean isExistPrivateContactsData(){
		// Builds Utils.DB_DIR + "/SafeBoxContacts.db"; only the file's existence is checked, not
		// its contents.
		String fileName = new StringBuilder(String.valueOf(Utils.DB_DIR)).append("/").append("SafeBoxContacts.db").toString();
		return (new File(fileName)).exists();
       }
       
	/**
	 * Handles only what == 1: hides the same views that initViews hides for a missing database,
	 * then shows the restore toast.
	 */
	private Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
                LinearLayout linear = (LinearLayout)findViewById(R.id.main_invisible);
                LinearLayout friend = (LinearLayout)findViewById(R.id.main_page_friend);
				linear.setVisibility(View.INVISIBLE);
				friend.setVisibility(View.GONE);
				Toast.makeText(mContext, getResources().getString(R.string.contacts_restore_kitkat_toast), 
						Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
			
		}
		
		
	};
	

	/**
	 * Fixed six-entry adapter: every entry uses the same icon, and the item id is the label's
	 * string resource id.
	 */
	public class GridAdapter extends BaseAdapter{
		private Context mContext;
		private Integer[] mIconIds={
				R.drawable.menu_secretfriends,R.drawable.menu_secretfriends,R.drawable.menu_secretfriends,R.drawable.menu_secretfriends,R.drawable.menu_secretfriends,
                R.drawable.menu_secretfriends};
		private Integer[] mStringIds=new Integer[]{R.string.photos,R.string.videos,R.string.files,R.string.passwordbook,R.string.lock,R.string.secretfriends};

		public GridAdapter(Context c){
			mContext=c;
		}

		@Override
		public int getCount() {
			// The count comes from the icon array, so mIconIds and mStringIds must keep the same
			// length, or getView indexes past the shorter array.
			return mIconIds.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return mStringIds[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new view on every call and never reuses convertView.
			View view=LayoutInflater.from(mContext).inflate(R.layout.main_menu_item_layout, null);
			ImageView menuimageview=(ImageView)view.findViewById(R.id.menu_image);
			menuimageview.setImageResource(mIconIds[position]);

			TextView menutextview=(TextView)view.findViewById(R.id.menu_textView);
			menutextview.setText(mStringIds[position]);

			return view;
		}
	}
	
	/**
	 * Row order here defines the drawer positions; on Lollipop there are four rows with the guide
	 * at 2 and about at 3, and otherwise three rows with about at 2.
	 */
	public class MyDrawerListAdapter extends BaseAdapter{
		Integer[] mIconIds=null;
		Integer[] mStringIds=null;
		Integer[] mIconBackgroudColor=null;
		/**
		 * -1 means no row is bold; it is set only through setSelectedPosition.
		 */
		private int selectedPosition=-1;
		public MyDrawerListAdapter(){

			if(com.melrolia.safebox.contacts.utils.Utils.hasLollipop()){
				mIconIds=new Integer[]{
						R.drawable.main_drawerlist_hidestart,
						R.drawable.main_drawerlist_setting,
						R.drawable.ic_safebox_guide,
						R.drawable.main_drawerlist_about
				};
				mStringIds=new Integer[]{R.string.hide_start,R.string.setting,R.string.guide,R.string.setting_about};
				mIconBackgroudColor=new Integer[]{
						R.drawable.drawerlist_hidestart_shape,
						R.drawable.drawerlist_setting_shape,
						R.drawable.drawerlist_guide_shape,
						R.drawable.drawerlist_about_shape
				};
			}else{
				mIconIds=new Integer[]{
						R.drawable.main_drawerlist_hidestart,
						R.drawable.main_drawerlist_setting,
						R.drawable.main_drawerlist_about
				};
				mStringIds=new Integer[]{R.string.hide_start,R.string.setting,R.string.setting_about};
				mIconBackgroudColor=new Integer[]{
						R.drawable.drawerlist_hidestart_shape,
						R.drawable.drawerlist_setting_shape,
						R.drawable.drawerlist_about_shape
				};
			}

		 }
		
	
		public void setSelectedPosition(int position){
			// notifyDataSetChanged makes the list redraw, so the bold label moves to the new row
			// at once.
			selectedPosition=position;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The three parallel arrays must keep the same length, because getView indexes all of
			// them by the same position.
			return mIconIds.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return mStringIds[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated each time, so the background and bold state below are
			// always set from scratch and never carried over from another row.
			View view=LayoutInflater.from(MainActivity.this.getApplicationContext()).inflate(R.layout.drawerlist_item_layout, 
					null);
			ImageView menuimageview=(ImageView)view.findViewById(R.id.drawer_item_image);
			menuimageview.setImageResource(mIconIds[position]);
			// Background shapes and bold selection are applied only on Lollipop; older versions
			// show plain rows.
			if(com.melrolia.safebox.contacts.utils.Utils.hasLollipop()){
				menuimageview.setBackgroundResource(mIconBackgroudColor[position]);
			}
			
			TextView menutextview=(TextView)view.findViewById(R.id.drawer_item_text);
			menutextview.setText(mStringIds[position]);
			if(com.melrolia.safebox.contacts.utils.Utils.hasLollipop()){
				TextPaint tp = menutextview.getPaint();
				if(selectedPosition==position){
					tp.setFakeBoldText(true);
				}else{
					tp.setFakeBoldText(false);
				}
			}
				
			return view;
		}
	
	}

	private boolean isFIHPhone(){
		String[] FihPhoneName=this.getResources().getStringArray(R.array.mobile_phone_type);
		String phoneName=getProductBrand();
		// Compares case-insensitively against each configured name and stops at the first match.
		for(int i=0;i<FihPhoneName.length;i++){
			if(FihPhoneName[i].equalsIgnoreCase(phoneName)){
				return true;
			}
		}
		return false;
	}

	// Reads ro.product.manufacturer through the hidden SystemProperties class
	public String getProductBrand() {
        String product_brand = "";
        // Any failure in finding or calling the method is swallowed, and the initial empty string
        // is returned.
        try {
            Class<?> SystemPropertiesClass = Class
                    .forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getDeclaredMethod("get",
                    new Class<?>[] {
                        String.class
                    });
            // get is static, so invoke ignores the receiver argument.
            product_brand = (String)method.invoke(SystemPropertiesClass, "ro.product.manufacturer");
        } catch (Exception e) {}
        return product_brand;
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// Queries every column of the private contacts provider, ordered by sort_key.
		return new CursorLoader(getApplicationContext(), SafeBoxContacts.Contacts.CONTENT_URI,
                null, null, null, "sort_key");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		// mKitKatDialogShown limits the dialog to the first non-empty load. An empty or null cursor changes
		// nothing, and later loads are ignored.
		if (!mKitKatDialogShown && data != null && data.moveToFirst()) {
			// One slot per row, filled at the cursor's own position; for three rows the ids land
			// at indices 0, 1 and 2.
			contact_ids = new long[data.getCount()];
			long id;
			do {
				id = data.getLong(data
						.getColumnIndex("_id"));
				contact_ids[data.getPosition()] = id;
			} while (data.moveToNext());
			if (!mKitKatDialogShown) {
				showKitKat();
				mKitKatDialogShown = true;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	/**
	 * The dialog cannot be cancelled and offers only OK, so it closes only when the user confirms.
	 * OK asks for delete, restore and SMS/call handling for the loaded ids, and passes the toast
	 * string id on to the request.
	 */
	private void showKitKat() {
		new AlertDialog.Builder(this)
				.setTitle(
						this.getResources().getString(
								android.R.string.dialog_alert_title))
				.setMessage(
						this.getResources().getString(
								R.string.delete_kitkat_frends))
				.setPositiveButton(
						this.getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Bundle bundle = new Bundle();
								bundle.putBoolean(
										"delete",
										true);
								bundle.putBoolean(
										"restore",
										true);
								bundle.putBoolean(
										"withSmsAndCalls",
										true);
								bundle.putLongArray(
										"contact_ids",
										contact_ids);
								bundle.putInt("contact_restore_kitkat",
										R.string.contacts_restore_kitkat_toast);
								// The request goes through a RequestHandler built on the
								// application context with the deleteOrRestore action name.
								RequestHandler requestHandler = new RequestHandler(
										getApplicationContext(),
										"com.melrolia.safebox.contacts.deleteOrRestore");

								ContactsUtil.deleteOrRestorePrivateContacts(
										MainActivity.this,
										requestHandler,
										bundle, false);
								
							}
						}).setCancelable(false).create().show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reports the pause under both page names, mirroring onResume.
		AnalysisUtil.onPause(this, SAFE_BOX_MAIN_VIEW);
		AnalysisUtil.onPause(this, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalysisUtil.onResume(this, SAFE_BOX_MAIN_VIEW);
		AnalysisUtil.onResume(this, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The stop is reported after the superclass has stopped.
		AnalysisUtil.onStop(this);
	}
}
