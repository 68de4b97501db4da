/*
 * Base activity that gives subclasses a toolbar, an optional navigation drawer, a fragment area
 * and back and key handling. onCreate passes the view from createContentView to setContentView;
 * each setContentView variant then runs initViews, which finds the toolbar and drawer in the new
 * layout and wires the drawer toggle, and only after that is the ActionBarHelper created. Key and
 * back events go first to an optional onKeyEventListener, then to search-mode clearing and drawer
 * closing, and only then to the exit path. Overridable hooks such as isDrawerEnabled,
 * shouldHideActionBarMargin and isConfirmExitEnabled adjust this behavior.
 */
package com.evrarel.frame;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evrarel.appkit.R;
import com.evrarel.frame.util.Util;
import com.evrarel.widget.CustomProgrssDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public abstract class DoMoActivity extends AppCompatActivity {
    public Toolbar toolbar;
	public DrawerLayout drawerLayout;
	public ActionBarDrawerToggle drawerToggle;
	
    /**
     * Gets the first say on every key and back event; a true return stops the activity's own
     * handling.
     */
    private onKeyEventListener keyEventListener;
    /**
     * Receives the drawer open and close events forwarded by the four left/right opened/closed
     * hooks; while null those hooks return false.
     */
    private onDrawerStateChangedListener drawerStateListener;
	private ActionBarHelper actionBarHelper;
	private CustomProgrssDialog progressDialog;
	private ProgressHandler progressHandler = null;
    
    /**
     * Default root layout, inflated without a parent. showFragment needs it to contain
     * domo_activity_fragment; the toolbar, drawer, shadow and margin lookups tolerate missing
     * views.
     */
    public View createContentView() {
		return this.getLayoutInflater().inflate(R.layout.domo_activity, null);
	}
	
	/**
	 * Does nothing without a toolbar. After setting the title the toolbar is installed as the
	 * support action bar again, and syncState re-applies the drawer indicator for the drawer's
	 * current open or closed state.
	 */
	public void setActionBarTitle(int titleRes) {
		if(toolbar != null) {
			toolbar.setTitle(titleRes);
	        setSupportActionBar(toolbar);
	        if(drawerToggle != null) {
	        	drawerToggle.syncState();
	        }
		}
	}

	public void setKeyEventListener(onKeyEventListener keyEventListener) {
        this.keyEventListener = keyEventListener;
    }
	
	public void showFragment(DoMoFragment fragment) {
		showFragmentWithAnimation(fragment, 0, 0);
	}
	
	/**
	 * Custom animations apply only when both ids are nonzero, so one id with 0, or showFragment's
	 * 0, 0, replaces without animation. commitAllowingStateLoss does not throw after state is
	 * saved, but the change may then be lost on restore.
	 */
	public void showFragmentWithAnimation(final DoMoFragment fragment, int startAnim, int endAnim){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		if(startAnim != 0 && endAnim != 0) {
			 transaction.setCustomAnimations(startAnim, endAnim);
		}
		
		transaction.replace(R.id.domo_activity_fragment, fragment);
    	transaction.commitAllowingStateLoss();

	}
	
	public boolean isNavigationEnabled() {
        return true;
    }
	
	public ActionBarHelper getActionBarHelper() {
		return this.actionBarHelper;
	}

	@TargetApi(21)
	public void showShadow() {
		View shadow = findViewById(R.id.domo_activity_shadow);
		if (shadow != null) {
			shadow.setVisibility(View.VISIBLE);
		}
	}
	
	/** Called by fragments from onResume: the shadow shows again unless the fragment hides it. */
	public void onFragmentResumed() {
		showShadow();
	}

	@TargetApi(21)
	public void hideShadow() {
		View shadow = findViewById(R.id.domo_activity_shadow);
		if (shadow != null) {
			shadow.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Without a toolbar neither the toolbar nor the margin view changes; GONE lets the content
	 * take their space.
	 */
	public void hideActionBar() {
		if(toolbar != null) {
			toolbar.setVisibility(View.GONE);
			View margin = findViewById(R.id.domo_activity_actionbar_margin);
			if(margin != null) {
				margin.setVisibility(View.GONE);
			}
		}
	}

    public boolean shouldHideActionBarMargin() {
        return false;
    }
	
	public boolean isDrawerEnabled() {
		return true;
	}
	
	/**
	 * Lookups that find nothing leave toolbar or drawerLayout null; setActionBarTitle,
	 * hideActionBar, onBackPressed and onOptionsItemSelected check for that.
	 */
	public void initViews() {
		this.toolbar = (Toolbar) findViewById(R.id.action_toolbar);
        if(this.toolbar != null) {
        	setSupportActionBar(this.toolbar);

        	// getSupportActionBar is non-null here because setSupportActionBar was just given a
        	// toolbar; these calls show the home button that onOptionsItemSelected handles as
        	// android.R.id.home.
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        	getSupportActionBar().setHomeButtonEnabled(true);
            
            View margin = findViewById(R.id.domo_activity_actionbar_margin);
            if(shouldHideActionBarMargin() && margin != null) {
            	margin.setVisibility(View.GONE);
            }
            
            showShadow();
        }

        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // drawerLayout is kept even when isDrawerEnabled returns false; only the shadow and toggle
        // are skipped, so the home button can still open the left drawer.
        if(this.drawerLayout != null && isDrawerEnabled()) {
		    int appLabelRes = this.getApplicationInfo().labelRes;
		    this.drawerLayout.setDrawerShadow(R.drawable.drawerlayout_shadow, GravityCompat.START);
			// The app's label resource serves as both the open and close content description; the
			// toolbar passed here may be null when the layout has none.
			this.drawerToggle = new MyActionBarDrawerToggle(this, this.drawerLayout,
                    this.toolbar, appLabelRes,
                    appLabelRes);	        

	        // The toggle must be registered as a drawer listener to receive open, close and slide
	        // events; syncState then sets the indicator for the drawer's initial state.
	        this.drawerLayout.addDrawerListener(this.drawerToggle);
	        this.drawerToggle.syncState();
        }

	}
	
	/**
	 * Drawer toggle that forwards open and close events of the left and right drawers
	 * and only animates the indicator for the left drawer.
	 */
    public class MyActionBarDrawerToggle extends ActionBarDrawerToggle {

        public MyActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, 
        		Toolbar toolbar, 
        		int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }
        
		@Override
		public void onDrawerClosed(View drawerView) {
			super.onDrawerClosed(drawerView);
			// A drawer whose layout gravity resolves to the left (left, or start in a left-to-right
			// layout) counts as left; every other drawer is handled as right.
			if (isLeftDrawer(drawerView)) {
				onLeftDrawerClosed();
			} else {
				onRightDrawerClosed();
            }
		}
		
        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
			if (isLeftDrawer(drawerView)) {
				onLeftDrawerOpened();
			} else {
				onRightDrawerOpened();
            }
        }
        
        private boolean isLeftDrawer(View drawerView) {
            // The cast requires the drawer view to be a child of a DrawerLayout. Example: START in
            // a right-to-left layout resolves to RIGHT and counts as right, and LEFT plus
            // CENTER_VERTICAL fails the exact equality and counts as right too.
            int gravity = ((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity;
            return GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(drawerView)) == Gravity.LEFT;
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
			if (isLeftDrawer(drawerView)) {
				super.onDrawerSlide(drawerView, slideOffset);
			}
        }
        
    }

    /**
     * Each of these four hooks forwards to drawerStateListener and returns its result, or false
     * without one; the drawer toggle discards the return value, and subclasses may override them.
     */
    public boolean onLeftDrawerOpened() {
		if(this.drawerStateListener != null) {
			return this.drawerStateListener.onLeftDrawerOpened();
		}
		return false;
    }

    public boolean onRightDrawerOpened() {
		if(this.drawerStateListener != null) {
			return this.drawerStateListener.onRightDrawerOpened();
		}
		return false;
    }

    public boolean onLeftDrawerClosed() {
		if(this.drawerStateListener != null) {
			return this.drawerStateListener.onLeftDrawerClosed();
		}
		return false;
    }

    public boolean onRightDrawerClosed() {
		if(this.drawerStateListener != null) {
			return this.drawerStateListener.onRightDrawerClosed();
		}
		return false;
    }

    public void handleExit() {
        if (isConfirmExitEnabled()) {
            Util.confirmExit(this);
        } else {
            finish();
        }
    }

    /**
     * Checked in onCreate, to decide on Util.prepareExit, and on every exit in handleExit; return
     * true to route exits through Util.confirmExit.
     */
    public boolean isConfirmExitEnabled() {
        return false;
    }

    public void rateApp() {
    	Util.rateApp(this);
	}        
	
	public void onSettingsSelected() {}
	
	public void onHelpSelected() {}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// A listener returning true consumes back; otherwise an open left drawer is closed before
		// the exit.
		if(this.keyEventListener == null || !this.keyEventListener.onBackPressed()) {
			// Only the left drawer is checked, so an open right drawer does not stop the exit;
			// closeDrawers closes every open drawer, not just the left one.
			if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawers();
				return;
			}
			
			handleExit();
		}
		
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(createContentView());
		this.actionBarHelper = new ActionBarHelper(this);
		
		if(isConfirmExitEnabled() && isNavigationEnabled()) Util.prepareExit(this);
		
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(this.keyEventListener != null && this.keyEventListener.onKeyDown(keyCode, event)) {
			return true;
		}
		// SEARCH is swallowed on its first press and MENU on every press including repeats, so
		// neither reaches super; a repeated BACK (repeat count above 0) is not handled here and
		// goes to super.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Back in search mode clears the search instead of exiting; otherwise onBackPressed
			// gives the listener and an open left drawer their turn before handleExit, which
			// finishes at once unless confirmation is enabled.
			if(getActionBarHelper().isInSearchMode() ) {
				getActionBarHelper().clearSearch();
			}
			else {
				onBackPressed();
			}
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		
		if(this.keyEventListener != null && this.keyEventListener.onKeyLongPress(keyCode, event)) {
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		if(this.keyEventListener != null && this.keyEventListener.onKeyMultiple(keyCode, repeatCount, event)) {
			return true;
		}
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(this.keyEventListener != null && this.keyEventListener.onKeyUp(keyCode, event)) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home button order: end search mode, else close an open left drawer, else an open right
		// one, else open the left drawer. Without a drawer layout the activity finishes and the
		// item still goes to super.
		if (item.getItemId() == android.R.id.home) {
			if (this.actionBarHelper.isInSearchMode()) {
				this.actionBarHelper.clearSearch();
				return true;
			}
			if (drawerLayout != null) {
				if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					drawerLayout.closeDrawer(Gravity.LEFT);
					return true;
				}
				if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
					drawerLayout.closeDrawer(Gravity.RIGHT);
					return true;
				}
				drawerLayout.openDrawer(Gravity.LEFT);
				return true;
			}
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
    
    public static class onKeyEventListenerAdapter implements onKeyEventListener {
		@Override
		public boolean onBackPressed() {return false;}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {return false;}
		@Override
		public boolean onKeyLongPress(int keyCode, KeyEvent event) {return false;}
		@Override
		public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {return false;}
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {return false;}
    }

    /**
     * Each method returns true to consume its event. On a first BACK press outside search mode the
     * listener sees onKeyDown first and, if that returns false, onBackPressed.
     */
    public interface onKeyEventListener {
		public boolean onBackPressed();
		public boolean onKeyDown(int keyCode, KeyEvent event);
		public boolean onKeyLongPress(int keyCode, KeyEvent event);
		public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event);
		public boolean onKeyUp(int keyCode, KeyEvent event);
    }
    
    public static class onDrawerStateChangedListenerAdapter implements onDrawerStateChangedListener {
    	@Override
    	public boolean onLeftDrawerOpened() {
    		return false;
    	}
    	
    	@Override
    	public  boolean onRightDrawerOpened() {
    		return false;
    	}
    	
    	@Override
    	public boolean onLeftDrawerClosed() {
    		return false;
    	}
    	
    	@Override
    	public  boolean onRightDrawerClosed() {
    		return false;
    	}
    }

    public interface onDrawerStateChangedListener {
    	public boolean onLeftDrawerOpened();
    	public boolean onRightDrawerOpened();
    	public boolean onLeftDrawerClosed();
    	public boolean onRightDrawerClosed();
    }

    @Override
    protected void onResume() {
		super.onResume();
		showShadow();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The instance state is not saved; super is not called.
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// super must run first so that initViews finds views in the new layout rather than the old
		// one.
		super.setContentView(layoutResID);
		initViews();
	}
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initViews();
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initViews();
	}

    public void shareApp() {
		// Any failure, such as the package lookup throwing, is swallowed and nothing is shared.
		try {
	        PackageManager pManager = getPackageManager();
	        PackageInfo pInfo = pManager.getPackageInfo(getPackageName(), 0);
	        ApplicationInfo aInfo = pInfo.applicationInfo;
			// Format arguments in order: app label, version name, package name, then the app label
			// again.
			String message = getString(R.string.domo_share_message, pInfo.applicationInfo.loadLabel(pManager), pInfo.versionName, pInfo.packageName, pInfo.applicationInfo.loadLabel(pManager));
	        // An icon that is not a BitmapDrawable (such as an adaptive icon) leaves the message without
	        // an image.
	        Drawable apkIcon = aInfo.loadIcon(pManager);
			// A bitmap icon is written to the cache PNG and its path passed; needRecycle false
			// keeps the icon's bitmap usable, since it still belongs to the drawable.
			Util.share(this, getString(R.string.domo_share_message_title), message, apkIcon instanceof BitmapDrawable ? saveShareImage(((BitmapDrawable) apkIcon).getBitmap(), false) : null);
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Writes the bitmap to one fixed cache file, overwriting the last image, and returns its
	 * absolute path, or null on any failure. Missing parent directories are created first; with
	 * needRecycle the bitmap is recycled even when writing failed.
	 */
	public static String saveShareImage(Bitmap bitmap, boolean needRecycle) {
		  String filename = null;
		  File cacheFile = new File(Util.cacheDir, "share_image.png");
		  FileOutputStream out = null;
		  
		  try {
			  	if(!cacheFile.getParentFile().exists())
			  		cacheFile.getParentFile().mkdirs();
	            out      = new FileOutputStream(cacheFile); 
	            bitmap.compress(Bitmap.CompressFormat.PNG, 80, out); 
	            out.flush(); 
	            filename = cacheFile.getAbsolutePath();
	        } 
		  	catch(Exception e) { 
		  } 
		  	finally { 
	            if (out != null) {
	                try { 
	                	out.close();
	                } catch (Exception ex) {
	                } 
	            }
	            if(needRecycle && bitmap != null)
	            	bitmap.recycle();
	        } 
		  		
        return filename;
	}
	
	/**
	 * Message 101 or 102 replaces any showing progress dialog with one that back does not or does
	 * cancel; 100 dismisses it.
	 */
	public static class ProgressHandler extends Handler {

		/**
		 * A weak reference, so pending messages do not keep the activity alive; once it is
		 * collected every message is ignored. It must be set before the first message arrives.
		 */
		WeakReference<DoMoActivity> activityRef;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 101 and 102 differ only in setCancelable; the new dialog is stored so message
				// 100 can dismiss it, and other codes are ignored.
				case 101: {
					if (activityRef.get() != null) {
						if (activityRef.get().progressDialog != null && activityRef.get().progressDialog.isShowing()) {
							activityRef.get().progressDialog.dismiss();
						}
						activityRef.get().progressDialog = Util.createProgressDialog(activityRef.get(), null, null);
						activityRef.get().progressDialog.setCancelable(false).show();
					}
				}
				break;
				case 102: {
					if (activityRef.get() != null) {
						if (activityRef.get().progressDialog != null && activityRef.get().progressDialog.isShowing()) {
							activityRef.get().progressDialog.dismiss();
						}
						activityRef.get().progressDialog = Util.createProgressDialog(activityRef.get(), null, null);
						activityRef.get().progressDialog.setCancelable(true).show();
					}
				}
				break;
				case 100: {
					if (activityRef.get() != null) {
						Util.dismissDialog(activityRef.get().progressDialog);
					}
				}
				break;
			}
		}
	}
}
