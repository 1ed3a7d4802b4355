package com.elvovel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.elvovel.roaddealer.R;
import com.elvovel.server.DealerServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app's host under Robolectric, as the system would be: it starts the stand-in web service,
 * grants the manifest's permissions, starts the launcher activity, follows every activity the app
 * starts (a stack, with results handed back), keeps the intents that left the app, and answers
 * the device's part (a camera, a barcode scanner, the MediaStore images).
 */
public class Host {
	public final DealerServer server;
	/**
	 * The activities the app has open, with the front one last.
	 */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents that left the app since the last call of {@link #takeLeft()}. */
	public final List<Intent> left = new ArrayList<>();
	/**
	 * Only the latest for-result request that left the app is kept; answer() needs it to be set.
	 */
	private ShadowActivity.IntentForResult pendingOutside;
	private android.widget.Toast lastToast;
	/**
	 * Static because Robolectric, not Host, creates the Media provider; each new Host clears it so
	 * that runs do not share files.
	 */
	private static final List<String> mediaFiles = new ArrayList<>();

	public Host() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// The server listens on the port of the app's own api_endpoint, so the app's calls reach
		// it without changes.
		server = DealerServer.start(URI.create(app.getString(R.string.api_endpoint)).getPort());
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without these resolve entries, the app would find no camera or scanner to start.
		resolvable(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), "com.android.camera");
		resolvable(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), "com.google.zxing.client.android");
		mediaFiles.clear();
		// Registered under MediaStore's authority, so the app's image queries are answered by
		// Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	private static void resolvable(Intent intent, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** Starts the launcher activity of the manifest and lets it settle. */
	public Host launch() {
		Intent main = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(main);
	}

	/** Starts an activity of the app with the intent, as the system would, and lets it settle. */
	public Host start(Intent intent) {
		push(intent);
		settle();
		return this;
	}

	public Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/**
	 * Starts an app activity the way the system would. An intent with no component, or for another
	 * package, is only recorded in left. With CLEAR_TOP, the newest activity of that class is
	 * kept: everything above it is destroyed, and it gets the intent through onNewIntent instead
	 * of being built again.
	 */
	@SuppressWarnings("unchecked")
	private void push(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			left.add(intent);
			return;
		}
		Class<? extends Activity> type;
		try {
			// The component's class must be on the test classpath; a missing class fails at once.
			type = (Class<? extends Activity>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass() == type) {
					while (stack.size() > i + 1) {
						stack.remove(stack.size() - 1).pause().stop().destroy();
					}
					stack.get(i).newIntent(intent).restart().resume();
					return;
				}
			}
		}
		// A front activity that is already finishing is left for follow() to remove.
		if (front() != null && !front().isFinishing()) {
			stack.get(stack.size() - 1).pause().stop();
			// An activity started without history, by its intent or its manifest entry, is gone once the user leaves it.
			if ((front().getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0 || (info(front()).flags & ActivityInfo.FLAG_NO_HISTORY) != 0) {
				front().finish();
			}
		}
		// setup() runs create, start, postCreate, resume and visible.
		stack.add(Robolectric.buildActivity(type, intent).setup());
	}

	private static ActivityInfo info(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper and waits for the network until nothing changes for a while. */
	public void settle() {
		// Stops after 25 quiet rounds of about 20 ms each, roughly half a second with nothing to
		// do, or after 20 seconds in any case. Running out of time does not fail anything.
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 25 && System.currentTimeMillis() < end) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			// The clock moves with the wall clock, so animations such as Ion's fade-in finish.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			busy |= follow();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A showing ProgressDialog counts as busy, so settle waits until it closes or the 20
			// seconds run out.
			busy |= dialog instanceof android.app.ProgressDialog && dialog.isShowing();
			quiet = busy ? 0 : quiet + 1;
			try {
				// The real sleep gives Ion's network threads time to deliver before the next
				// round.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Handles every activity started since the last round, then removes the finishing ones. It
	 * returns whether anything changed.
	 */
	private boolean follow() {
		boolean changed = false;
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
			changed = true;
			Intent intent = started.intent;
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				left.add(intent);
				// A plain startActivity has request code -1, so only for-result requests wait for
				// answer().
				if (started.requestCode >= 0) {
					pendingOutside = started;
				}
			} else {
				// front() is read before push(), because push() changes it.
				Activity from = front();
				push(intent);
				if (started.requestCode >= 0 && from != null) {
					// Each entry is {new activity, caller, intent}, so the result goes back to the
					// caller when the new activity finishes.
					resultTarget.add(new Object[] {stack.get(stack.size() - 1).get(), from, intent});
				}
			}
		}
		// The walk runs from the top down, so removing index i does not shift the entries still to
		// be checked.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (activity.isFinishing()) {
				changed = true;
				boolean wasFront = i == stack.size() - 1;
				stack.remove(i).pause().stop().destroy();
				deliverResult(activity);
				// Only removing the front activity resumes the one below it; a finished activity
				// lower down leaves the front as it is.
				if (wasFront && front() != null) {
					stack.get(stack.size() - 1).restart().resume();
				}
			}
		}
		return changed;
	}

	private final List<Object[]> resultTarget = new ArrayList<>();

	private void deliverResult(Activity finished) {
		// Iterates over a copy because matching entries are removed inside the loop.
		for (Object[] target : new ArrayList<>(resultTarget)) {
			if (target[0] == finished) {
				resultTarget.remove(target);
				ShadowActivity shadow = shadowOf(finished);
				shadowOf((Activity) target[1]).receiveResult((Intent) target[2], shadow.getResultCode(), shadow.getResultIntent());
			}
		}
	}

	/** Answers the pending request that left the app, e.g. the scanner's SCAN_RESULT. */
	public void answer(int resultCode, Intent data) {
		// Throws if no request is pending. The result goes to the front activity, which must be
		// the one that asked.
		ShadowActivity.IntentForResult request = pendingOutside;
		pendingOutside = null;
		shadowOf(front()).receiveResult(request.intent, resultCode, data);
		settle();
	}

	public List<Intent> takeLeft() {
		List<Intent> out = new ArrayList<>(left);
		left.clear();
		return out;
	}

	// ---- finding and working the views ----

	/** The open dialog's window, else the front activity's. */
	public View screen() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			return dialog.getWindow().getDecorView();
		}
		return front().getWindow().getDecorView();
	}

	/** A shown view with the id name, or else whose text is the given text: the open dialog's first. */
	public View find(String idOrText) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), idOrText) : null;
		return found != null ? found : find(front().getWindow().getDecorView(), idOrText);
	}

	private static View find(View root, String idOrText) {
		// Laying out first measures the views, so isShown() and the text checks see them as on
		// screen. An app id is tried before an android id of the same name, and text is searched
		// only when neither exists.
		layout(root, true);
		int id = root.getResources().getIdentifier(idOrText, "id", RuntimeEnvironment.getApplication().getPackageName());
		id = id != 0 ? id : root.getResources().getIdentifier(idOrText, "id", "android");
		View found = id != 0 ? find(root, id, null, true) : null;
		// A view whose text is exactly the given text comes before one that matches without case.
		found = found != null ? found : find(root, 0, idOrText, true);
		return found != null ? found : find(root, 0, idOrText, false);
	}

	private static View find(View view, int id, String text, boolean exact) {
		// A hidden view hides its whole subtree from the search.
		if (!view.isShown()) {
			return null;
		}
		String shown = view instanceof TextView ? ((TextView) view).getText().toString().trim() : null;
		if (id != 0 ? view.getId() == id : shown != null && (exact ? text.equals(shown) : text.equalsIgnoreCase(shown))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), id, text, exact);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public Host click(String idOrText) {
		View view = find(idOrText);
		if (view == null) {
			// describe() also marks the latest toast as seen, so a toast shown in this message is
			// not reported again.
			throw new IllegalArgumentException("no view " + idOrText + " on " + describe());
		}
		view.performClick();
		settle();
		return this;
	}

	/**
	 * Sets the text without settle(); the next click or settle() runs anything it triggers.
	 */
	public Host type(String id, String text) {
		((EditText) find(id)).setText(text);
		return this;
	}

	/** Taps row n of a list or grid, picks item n of a spinner, or clicks child n of a layout. */
	public Host row(String id, int n) {
		View view = find(id);
		if (view instanceof Spinner) {
			((Spinner) view).setSelection(n);
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			if (list.getOnItemClickListener() != null) {
				// The adapter makes a fresh row view here, not the one on screen. A list without
				// an item listener has that fresh row clicked instead.
				list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
			} else {
				list.getAdapter().getView(n, null, list).performClick();
			}
		} else {
			// Here n counts only the children that have click listeners.
			List<View> rows = new ArrayList<>();
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i).hasOnClickListeners()) {
					rows.add(group.getChildAt(i));
				}
			}
			rows.get(n).performClick();
		}
		settle();
		return this;
	}

	/** Moves a SeekBar to progress n as a user's drag does: tracking starts, the change comes from the user, tracking stops. */
	public Host slide(String id, int n) {
		SeekBar bar = (SeekBar) find(id);
		// ProgressBar's hidden setProgressInternal is reached by reflection, with fromUser true
		// and no animation, so listeners see a user's change; it depends on that method's
		// signature.
		ReflectionHelpers.callInstanceMethod(bar, "onStartTrackingTouch");
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal", ClassParameter.from(int.class, n),
				ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
		ReflectionHelpers.callInstanceMethod(bar, "onStopTrackingTouch");
		settle();
		return this;
	}

	/** Presses a dialog's button (ok, cancel, yes, no or its text) or taps one of its items. */
	public Host dialog(String word) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		String w = word.toLowerCase();
		// -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; 0 means look for a
		// view with that text.
		int which = w.equals("ok") || w.equals("yes") ? -1 : w.equals("cancel") || w.equals("no") ? -2 : 0;
		if (which != 0 && dialog instanceof android.app.AlertDialog && ((android.app.AlertDialog) dialog).getButton(which) != null
				&& ((android.app.AlertDialog) dialog).getButton(which).isShown()) {
			((android.app.AlertDialog) dialog).getButton(which).performClick();
		} else {
			View item = find(word);
			ViewGroup parent = item != null ? (ViewGroup) item.getParent() : null;
			// An item of a dialog list is picked through its ListView, so the item listener runs.
			if (parent instanceof ListView) {
				ListView list = (ListView) parent;
				int position = list.getPositionForView(item);
				list.performItemClick(item, position, list.getItemIdAtPosition(position));
			} else if (item != null) {
				item.performClick();
			} else {
				throw new IllegalArgumentException("no dialog choice " + word + " on " + describe());
			}
		}
		settle();
		return this;
	}

	public Host menu(String idOrTitle) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			android.view.MenuItem item = popup.getMenu().getItem(i);
			String name = front().getResources().getResourceEntryName(item.getItemId());
			if (name.equals(idOrTitle) || item.getTitle().toString().equalsIgnoreCase(idOrTitle)) {
				popup.dismiss();
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
				settle();
				return this;
			}
		}
		throw new IllegalArgumentException("no menu item " + idOrTitle);
	}

	public Host back() {
		front().onBackPressed();
		settle();
		return this;
	}

	/** Opens the latest posted notification's intent, as tapping it in the tray does. */
	public Host notification() throws PendingIntent.CanceledException {
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// The latest notification by post time. An auto-cancel one is removed first, as a tap in
		// the tray would remove it.
		StatusBarNotification latest = Arrays.stream(manager.getActiveNotifications()).max(Comparator.comparingLong(StatusBarNotification::getPostTime))
				.orElseThrow(() -> new IllegalArgumentException("no notification posted"));
		if ((latest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
			manager.cancel(latest.getTag(), latest.getId());
		}
		latest.getNotification().contentIntent.send();
		settle();
		return this;
	}

	/** Puts an image file into the device's MediaStore. */
	public void media(String path) {
		mediaFiles.add(path);
	}

	/** The device's MediaStore: the files put there, under the DATA column. */
	public static class Media extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			for (String file : mediaFiles) {
				// A URI ending in a number returns only the file at that index; any other URI
				// returns every file. Example: ".../images/media/1" gives the second file. With
				// duplicate paths, indexOf finds the first, so a later copy is never returned by
				// number.
				if (!uri.getPathSegments().isEmpty() && uri.getLastPathSegment().matches("\\d+")
						&& Integer.parseInt(uri.getLastPathSegment()) != mediaFiles.indexOf(file)) {
					continue;
				}
				cursor.addRow(new Object[] {file});
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Nothing is stored; the returned URI just ends in "new".
			return Uri.withAppendedPath(uri, "new");
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// ---- reading the screen ----

	/** The front activity, the shown texts with their id names, an open dialog and the last toast. */
	public String describe() {
		StringBuilder out = new StringBuilder("screen " + (front() != null ? front().getClass().getSimpleName() : "none") + "\n");
		View root = front() != null ? front().getWindow().getDecorView() : null;
		if (root != null) {
			layout(root, true);
			texts(root, out, "  ");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("dialog\n");
			layout(dialog.getWindow().getDecorView(), true);
			texts(dialog.getWindow().getDecorView(), out, "  ");
		}
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		if (popup != null && shadowOf(popup).isShowing()) {
			out.append("menu\n");
			for (int i = 0; i < popup.getMenu().size(); i++) {
				out.append("  ").append(front().getResources().getResourceEntryName(popup.getMenu().getItem(i).getItemId()))
						.append(": ").append(popup.getMenu().getItem(i).getTitle()).append("\n");
			}
		}
		// Each toast is reported once; later calls skip a toast already shown.
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
			lastToast = ShadowToast.getLatestToast();
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
		}
		return out.toString();
	}

	/** Lays the window out; a tall one holds every row of its lists, so all can be read and found. */
	private static void layout(View root, boolean tall) {
		int width = root.getResources().getDisplayMetrics().widthPixels;
		// A tall layout is 12 screens high: an 800 px display gives 9600 px, so lists lay out
		// their rows up to that height.
		int height = root.getResources().getDisplayMetrics().heightPixels * (tall ? 12 : 1);
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
	}

	private static void texts(View view, StringBuilder out, String indent) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// getId() > 0 leaves out views with no id before the resource name lookup.
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
			String kind = view.getClass().getSimpleName();
			String value = text.getText().toString().replace("\n", " | ");
			if (value.isEmpty() && text.getHint() != null) {
				value = "(" + text.getHint() + ")";
			}
			// Empty plain texts are skipped, but fields and checkables always appear, even when
			// empty.
			if (!value.isEmpty() || view instanceof EditText || view instanceof android.widget.Checkable) {
				out.append(indent).append(kind).append(" ").append(name).append(": ").append(value);
				if (view instanceof android.widget.Checkable) {
					out.append(((android.widget.Checkable) view).isChecked() ? " [x]" : " [ ]");
				}
				if (!view.isEnabled()) {
					out.append(" (disabled)");
				}
				out.append("\n");
			}
		}
		// A spinner's choice, the page a browser loaded and the video a player plays, each after its view's id name.
		ShadowVideoView video = view instanceof VideoView ? shadowOf((VideoView) view) : null;
		Object shown = view instanceof Spinner ? ((Spinner) view).getSelectedItem()
				: view instanceof WebView ? shadowOf((WebView) view).getLastLoadedUrl()
				: video == null ? null : video.getVideoURIString() != null ? video.getVideoURIString() : video.getVideoPath();
		// A view with such a value is printed as one line, and its children are not walked.
		if (shown != null) {
			out.append(indent).append(view.getClass().getSimpleName()).append(" ").append(view.getResources().getResourceEntryName(view.getId()))
					.append(": ").append(shown).append("\n");
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out, indent);
			}
		}
	}

	/** Draws the front window (the open dialog's, if any) into a PNG. */
	public void shot(String file) throws IOException {
		View root = screen();
		// A screen-sized layout, so the image is the size of the display.
		layout(root, false);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Images fade in from their first frame, so a second frame is drawn after the fade.
		root.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
