/*
 * Hosts an avatar editor that runs as bundled web pages inside a WebView and connects it to native
 * features: picking images, a per-account edit history that is synced in the background, exporting
 * PNGs to the gallery, and background export jobs. The page calls the activity through the
 * AvatarHost bridge, and the activity answers by evaluating window.* functions in the page. Each
 * archive or export step checks that the account, and for exports the auth generation, still match
 * the values captured in onCreate, and stops if they do not. A static weak reference keeps one
 * editor alive while its draft saves behind MainActivity, so open can bring that same editor back
 * to the front.
 */
package top.fenmetor.justsay;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AvatarReplaceActivity extends Activity {
	private static final int PICK_IMAGE = 51;
	private static final int REQUEST_LEGACY_STORAGE = 52;

    /**
     * The message of this exception is passed to the page as it is, while other export failures
     * show a generic message; see savePng and saveLegacyGallery.
     */
    private static final class AvatarMembershipException extends IOException {
        AvatarMembershipException(String message) {
			super(message);
		}
    }

	/**
	 * Each request code is distinct so that onActivityResult and onRequestPermissionsResult can
	 * route a result to the flow that asked for it.
	 */
	private static final int REQUEST_BACKGROUND_STORAGE = 53;

	private static final String ORIGIN = "https://appassets.androidplatform.net";
	/**
	 * Weak, so a finished editor is not kept in memory. beginDraftClose sets it; open,
	 * finishClose, draftCloseFailed and onDestroy clear it.
	 */
	private static WeakReference<AvatarReplaceActivity> pendingDraftEditor =
			new WeakReference<>(null);

	/**
	 * A single thread runs the PNG decode and the gallery writes in order; onDestroy shuts it
	 * down.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	/**
	 * Lets only one archive sync run at a time; later requests return early until the flag is
	 * cleared.
	 */
	private final AtomicBoolean archiveSyncing = new AtomicBoolean();
	/**
	 * Increases with every local history change; a sync compares it with its starting snapshot to
	 * find changes made while it ran.
	 */
	private final AtomicLong archiveChanges = new AtomicLong();
	private final Handler archiveHandler = new Handler(Looper.getMainLooper());
	private WebView web;
	private ValueCallback<Uri[]> imageCallback;
	/**
	 * Volatile because bridge threads, the io thread and the UI thread all read and write these
	 * flags.
	 */
	private volatile boolean dirty;
	private volatile boolean saving;
	private boolean returningInBackground;
	private boolean reopenRequested;
	private byte[] pendingExport;
	private AvatarArchiveStore archive;
	private String archiveUser;
	/**
	 * The auth generation when the editor was created; ensureExportSession rejects exports once it
	 * differs.
	 */
	private long editorGeneration;

	private final Runnable archiveRetry = this::syncArchive;

	/**
	 * Static and shared by all editor instances, so syncs from an old editor and a new one run one
	 * after the other, never in parallel.
	 */
	private static final ExecutorService archiveIo = Executors.newSingleThreadExecutor();

	/**
	 * If a retained editor belongs to another account, it is finished and dropped. If a live
	 * retained editor remains, it is reordered to the front, and reopenRequested tells finishClose
	 * to resume editing instead of finishing. The weak reference is cleared at once unless a
	 * background draft save is still running.
	 */
	static void open(Activity parent) {
		AvatarReplaceActivity retained = pendingDraftEditor.get();
		Intent intent = new Intent(parent, AvatarReplaceActivity.class);
		String owner = new ApiClient(parent).accountUserId();
		if (retained != null && !owner.equals(retained.archiveUser)) {
			retained.finish();
			pendingDraftEditor.clear();
			retained = null;
		}
		if (retained != null && !retained.isFinishing() && !retained.isDestroyed()) {
			retained.reopenRequested = true;
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			if (!retained.returningInBackground) pendingDraftEditor.clear();
		}
		parent.startActivity(intent, ActivityOptions.makeCustomAnimation(
				parent, R.anim.avatar_page_enter, R.anim.avatar_page_exit).toBundle());
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		ApiClient api = new ApiClient(this);
		// A guest, meaning no session and no login required, gets an empty user id, and an empty
		// id turns archive syncing off in syncArchive.
		archiveUser = api.hasLoginSession() || api.loginRequired()
				? api.accountUserId() : "";
		editorGeneration = api.authGeneration();
		api.refreshMembershipInBackground();
		archive = new AvatarArchiveStore(this, archiveUser);
		int background = Color.rgb(247, 249, 252);
		getWindow().setStatusBarColor(background);
		getWindow().setNavigationBarColor(Color.WHITE);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(background);
		// Pads the root by the system bar insets so the WebView never sits under the bars;
		// consuming the insets stops them being applied again further down.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
					insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
			return insets.consumeSystemWindowInsets();
		});

		web = new WebView(this);
		web.setBackgroundColor(background);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDomStorageEnabled(true);
		web.getSettings().setAllowFileAccess(false);
		web.getSettings().setAllowContentAccess(true);
		web.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		web.addJavascriptInterface(new EditorBridge(), "AvatarHost");
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The first sync waits for the page to load so that window.avatarHistorySynced
				// exists when the result arrives.
				syncArchive();
			}

			// Serves the bundled editor assets; every other request is refused.
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				Uri uri = request.getUrl();
				if ("https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost())) {
					String path = uri.getPath();
					// Only paths under /avatar-tool/ that contain no ".." are served. substring(1)
					// turns "/avatar-tool/index.html" into the relative asset path
					// "avatar-tool/index.html".
					if (path != null && path.startsWith("/avatar-tool/") && !path.contains("..")) {
						try {
							InputStream asset = getAssets().open(path.substring(1));
							// The content type comes from the file extension; any other extension
							// is labelled text/html.
							String type = path.endsWith(".js") ? "application/javascript"
									: path.endsWith(".css") ? "text/css"
									: path.endsWith(".txt") ? "text/plain" : "text/html";
							return new WebResourceResponse(type, "UTF-8", 200, "OK",
									Collections.singletonMap("Cache-Control", "no-store"), asset);
						} catch (Exception ignored) {}
					}
				}
				// A missing asset falls through to this 403 as well, because the open failure is
				// caught above.
				return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
						Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Blocks every navigation so the page never leaves the bundled editor.
				return true;
			}
		});
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
											 FileChooserParams fileChooserParams) {
				// Only one chooser callback can be pending, so an earlier one is answered with
				// null instead of being left open.
				if (imageCallback != null) imageCallback.onReceiveValue(null);
				imageCallback = filePathCallback;
				if (!openGalleryPicker()) {
					imageCallback.onReceiveValue(null);
					imageCallback = null;
					Toast.makeText(AvatarReplaceActivity.this, "无法打开相册，请检查手机是否已启用相册应用", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
		// A height of 0 with weight 1 lets the WebView fill the rest of the column.
		root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		root.requestApplyInsets();
		web.loadUrl(ORIGIN + "/avatar-tool/index.html");
	}

	/**
	 * Tries the in-app gallery first, then the system photo picker on API 33 and later, then
	 * ACTION_PICK on MediaStore, then ACTION_GET_CONTENT. It returns false only when every attempt
	 * fails.
	 */
	private boolean openGalleryPicker() {
		if (tryOpenImagePicker(new Intent(this, AvatarGalleryActivity.class))) return true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			Intent photos = new Intent(MediaStore.ACTION_PICK_IMAGES);
			photos.setType("image/*");
			if (tryOpenImagePicker(photos)) return true;
		}
		Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		pick.setType("image/*");
		if (tryOpenImagePicker(pick)) return true;
		Intent content = new Intent(Intent.ACTION_GET_CONTENT);
		content.setType("image/*");
		content.addCategory(Intent.CATEGORY_OPENABLE);
		return tryOpenImagePicker(content);
	}

	/**
	 * All pickers share PICK_IMAGE. A missing handler or a SecurityException returns false so the
	 * caller tries the next option.
	 */
	private boolean tryOpenImagePicker(Intent intent) {
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		try {
			startActivityForResult(intent, PICK_IMAGE);
			return true;
		} catch (ActivityNotFoundException | SecurityException ignored) {
			return false;
		}
	}

	/**
	 * Works out the current user by the same rule as onCreate; a mismatch throws so the caller
	 * aborts, and onResume finishes the editor.
	 */
	private void ensureArchiveAccount() throws IOException {
		ApiClient api = new ApiClient(this);
		String current = api.hasLoginSession() || api.loginRequired()
				? api.accountUserId() : "";
		if (!archiveUser.equals(current)) throw new IOException("账号已切换");
	}

	/**
	 * Example: the snapshot is 3 and the page records an edit during the sync, so the counter is
	 * 4. When the sync completes, 4 != 3 and another round starts at once. With no new edits, a
	 * failed round leaves "pending" and schedules archiveRetry 30 seconds later.
	 */
	private void syncArchive() {
		if (archiveUser.isEmpty() || isFinishing() || isDestroyed()) return;
		if (!archiveSyncing.compareAndSet(false, true)) return;
		long generation = archiveChanges.get();
		archiveIo.execute(() -> {
			String result = "pending";
			try {
				ensureArchiveAccount();
				archive.sync(new ApiClient(this));
				result = "synced";
			} catch (Exception ignored) {
			} finally {
				// The flag is cleared before posting to the UI thread so that the follow-up
				// syncArchive there can take it.
				archiveSyncing.set(false);
			}
			String status = result;
			runOnUiThread(() -> {
				if (isFinishing() || isDestroyed() || web == null) return;
				try {
					// The account is checked again on the UI thread because it may have switched
					// while the sync was running.
					ensureArchiveAccount();
				} catch (Exception ignored) {
					return;
				}
				web.evaluateJavascript("window.avatarHistorySynced && window.avatarHistorySynced("
						+ JSONObject.quote(status) + ")", null);
				// Removes any earlier retry so that at most one delayed retry is pending.
				archiveHandler.removeCallbacks(archiveRetry);
				// Changes made during the sync need another round; failures retry later.
				if (archiveChanges.get() != generation) syncArchive();
				else if ("pending".equals(status)) archiveHandler.postDelayed(archiveRetry, 30_000L);
			});
		});
	}

	/**
	 * Every return to the editor checks the account and closes the editor after a switch. It also
	 * asks the page to check background exports, which may have finished while the editor was
	 * hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (archive == null) return;
		try {
			ensureArchiveAccount();
			syncArchive();
			if (web != null) web.evaluateJavascript(
					"window.checkBackgroundExport && window.checkBackgroundExport()", null);
		} catch (Exception error) {
			finish();
		}
	}

	/**
	 * WebView calls these methods on its own background thread, so anything that touches views or
	 * activity state is posted with runOnUiThread.
	 */
	private final class EditorBridge {
		@JavascriptInterface
		public String archiveScope() {
			// Example: an empty user gives "guest", and user id 42 gives "user:42".
			return archiveUser.isEmpty() ? "guest" : "user:" + archiveUser;
		}

		@JavascriptInterface
		public boolean ownsLegacyArchive() {
			SharedPreferences state = getSharedPreferences("avatar-archive", MODE_PRIVATE);
			return archiveUser.equals(state.getString("legacy_owner", ""));
		}

		@JavascriptInterface
		public String readAvatarHistory(String legacyJson) {
			try {
				ensureArchiveAccount();
				if (ownsLegacyArchive() && legacyJson != null && !legacyJson.isEmpty()) {
					SharedPreferences state = getSharedPreferences("avatar-archive", MODE_PRIVATE);
					if (!state.getBoolean("legacy_migrated", false)) {
						archive.migrate(new JSONArray(legacyJson));
						archiveChanges.incrementAndGet();
						state.edit().putBoolean("legacy_migrated", true).commit();
						syncArchive();
					}
				}
				return archive.history().toString();
			} catch (Exception ignored) {
				return "null";
			}
		}

		@JavascriptInterface
		public boolean changeAvatarHistory(String data, boolean deleted) {
			try {
				ensureArchiveAccount();
				archive.change(data, deleted);
				archiveChanges.incrementAndGet();
				syncArchive();
				return true;
			} catch (Exception ignored) {
				return false;
			}
		}

		@JavascriptInterface
		public void retryAvatarSync() {
			syncArchive();
		}

		@JavascriptInterface
		public void close() {
			runOnUiThread(AvatarReplaceActivity.this::requestClose);
		}
		@JavascriptInterface
		public void beginDraftClose() {
			runOnUiThread(() -> {
				if (isFinishing() || isDestroyed() || returningInBackground) return;
				returningInBackground = true;
				reopenRequested = false;
				pendingDraftEditor = new WeakReference<>(AvatarReplaceActivity.this);
				startActivity(new Intent(AvatarReplaceActivity.this, MainActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
						ActivityOptions.makeCustomAnimation(AvatarReplaceActivity.this,
								R.anim.avatar_return_enter, R.anim.avatar_return_exit).toBundle());
			});
		}

		@JavascriptInterface
		public void draftCloseFailed() {
			runOnUiThread(() -> {
				if (isFinishing() || isDestroyed()) return;
				returningInBackground = false;
				if (reopenRequested) {
					if (pendingDraftEditor.get() == AvatarReplaceActivity.this) pendingDraftEditor.clear();
					return;
				}
				Toast.makeText(AvatarReplaceActivity.this,
						"草稿保存失败，编辑内容仍保留，请重新进入工具重试", Toast.LENGTH_LONG).show();
			});
		}

		@JavascriptInterface
		public void finishClose(String message) {
			runOnUiThread(() -> {
				if (isFinishing() || isDestroyed()) return;
				if (pendingDraftEditor.get() == AvatarReplaceActivity.this)
					pendingDraftEditor.clear();
				if (returningInBackground && reopenRequested) {
					returningInBackground = false;
					if (web != null) web.evaluateJavascript(
							"window.resumeEditorAfterDraftSave(true)", null);
					return;
				}
				if (message != null && !message.isEmpty())
					Toast.makeText(AvatarReplaceActivity.this, message, Toast.LENGTH_LONG).show();
				finish();
			});
		}

		@JavascriptInterface
		public void setDirty(boolean value) {
			dirty = value;
		}

		@JavascriptInterface
		public String beginBackgroundExport() {
			String id = null;
			try {
				ensureArchiveAccount();
				ensureExportSession();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
						&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					runOnUiThread(() -> requestPermissions(new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, REQUEST_BACKGROUND_STORAGE));
					return "permission";
				}
				JSONObject job = new AvatarExportJobs(AvatarReplaceActivity.this)
						.reserve(archiveUser, editorGeneration);
				id = job.getString("id");
				AvatarExportService.start(AvatarReplaceActivity.this);
				return job.toString();
			} catch (Exception error) {
				if (id != null) new AvatarExportJobs(AvatarReplaceActivity.this)
						.complete(id, false, "无法启动后台保存，请重试");
				return "";
			}
		}

		@JavascriptInterface
		public boolean queueBackgroundExport(String id, String value) {
			try {
				ensureExportSession();
				new AvatarExportJobs(AvatarReplaceActivity.this)
						.supply(id, archiveUser, editorGeneration, value);
				return true;
			} catch (Exception error) {
				try {
					AvatarExportJobs jobs = new AvatarExportJobs(AvatarReplaceActivity.this);
					JSONObject job = jobs.read(id);
					if (archiveUser.equals(job.optString("owner")))
						jobs.complete(id, false, error.getMessage());
				} catch (Exception ignored) {}
				return false;
			}
		}

		@JavascriptInterface
		public String backgroundExportStatus(String id) {
			return new AvatarExportJobs(AvatarReplaceActivity.this)
					.status(id, archiveUser);
		}

		@JavascriptInterface
		public void failBackgroundExport(String id) {
			try {
				AvatarExportJobs jobs = new AvatarExportJobs(AvatarReplaceActivity.this);
				JSONObject job = jobs.read(id);
				if (archiveUser.equals(job.optString("owner")))
					jobs.complete(id, false, "图片提交未完成，请重新保存");
			} catch (Exception ignored) {}
		}

		@JavascriptInterface
		public void savePng(String encoded) {
			if (saving || isFinishing() || isDestroyed()) return;
			saving = true;
			io.execute(() -> {
				try {
					if (encoded == null || encoded.length() > 64 * 1024 * 1024)
						throw new IllegalArgumentException("图片过大，请缩短聊天截图后重试");
					byte[] png = Base64.decode(encoded, Base64.DEFAULT);
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
					if (!"image/png".equals(bounds.outMimeType) || bounds.outWidth <= 0
							|| bounds.outHeight <= 0
							|| (long) bounds.outWidth * bounds.outHeight > 12_000_000L)
						throw new IllegalArgumentException("导出图片无效或过大");
					// On Android Q and later the PNG is written on this io thread; older versions
					// first move to the UI thread to check the storage permission.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						saveToGallery(png);
						return;
					}
					runOnUiThread(() -> saveLegacyOrRequestPermission(png));
				} catch (AvatarMembershipException error) {
					exportFinished(false, error.getMessage());
				} catch (Exception error) {
					exportFinished(false, "保存失败，请重试或检查存储空间");
				}
			});
		}
	}

	private static String exportName() {
		return "JustSay-avatar-" + System.currentTimeMillis() + ".png";
	}

	/**
	 * Converts the exporter's SessionException into AvatarMembershipException so its message
	 * reaches the page.
	 */
	private byte[] prepareExportForCurrentAccount(byte[] png) throws Exception {
		try {
			return new AvatarGalleryExporter(this, archiveUser, editorGeneration).prepare(png);
		} catch (AvatarGalleryExporter.SessionException error) {
			throw new AvatarMembershipException(error.getMessage());
		}
	}
	/**
	 * Stricter than ensureArchiveAccount, because it also fails when login is required or the auth
	 * generation has changed. Both save paths call it after writing, so an account switch during
	 * the write discards the file.
	 */
	private void ensureExportSession() throws AvatarMembershipException {
		ApiClient api = new ApiClient(this);
		if (api.loginRequired() || api.authGeneration() != editorGeneration
				|| !archiveUser.equals(api.hasLoginSession() ? api.accountUserId() : ""))
			throw new AvatarMembershipException("登录已变化，已停止保存，编辑内容已保留");
	}

	/** Runs the session check again after writing; AvatarExportService passes its own. */
	interface SessionCheck {
		void run() throws Exception;
	}

	private void saveToGallery(byte[] png) throws Exception {
		byte[] export = prepareExportForCurrentAccount(png);
		writeGallery(this, export, this::ensureExportSession);
		exportFinished(true, "已保存到相册 Pictures/JustSay");
	}

	/**
	 * IS_PENDING=1 hides the entry until the bytes are written and the session is checked again;
	 * clearing it publishes the image. Any failure deletes the row.
	 */
	static void writeGallery(Context context, byte[] export, SessionCheck check) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, exportName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/JustSay");
		values.put(MediaStore.Images.Media.IS_PENDING, 1);
		Uri uri = context.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) throw new IllegalStateException("无法创建图片");
		try {
			try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
				if (out == null) throw new IllegalStateException("无法写入图片");
				out.write(export);
			}
			check.run();
			values.clear();
			values.put(MediaStore.Images.Media.IS_PENDING, 0);
			if (context.getContentResolver().update(uri, values, null, null) <= 0)
				throw new IllegalStateException("无法完成保存");
		} catch (Exception error) {
			context.getContentResolver().delete(uri, null, null);
			throw error;
		}
	}

	/**
	 * Runs on the UI thread. The PNG is kept in pendingExport until the permission answer arrives,
	 * and saving is reset if the editor is already closing.
	 */
	private void saveLegacyOrRequestPermission(byte[] png) {
		if (isFinishing() || isDestroyed()) {
			saving = false;
			return;
		}
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			pendingExport = png;
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_LEGACY_STORAGE);
			return;
		}
		io.execute(() -> saveLegacyGallery(png));
	}

	/**
	 * Success is reported from the scan callback, after the file has been scanned; any failure
	 * deletes the partly written file.
	 */
	private void saveLegacyGallery(byte[] png) {
		try {
			byte[] export = prepareExportForCurrentAccount(png);
			writeLegacyGallery(this, export, this::ensureExportSession, (path, mediaUri) ->
					exportFinished(true, "已保存到相册 Pictures/JustSay"));
		} catch (AvatarMembershipException error) {
			exportFinished(false, error.getMessage());
		} catch (Exception error) {
			exportFinished(false, "保存失败，请重试或检查存储空间");
		}
	}

	static void writeLegacyGallery(Context context, byte[] export, SessionCheck check,
			MediaScannerConnection.OnScanCompletedListener done) throws Exception {
		File output = null;
		try {
			File directory = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), "JustSay");
			if (!directory.isDirectory() && !directory.mkdirs())
				throw new IllegalStateException("无法创建相册目录");
			output = new File(directory, exportName());
			try (FileOutputStream out = new FileOutputStream(output)) {
				out.write(export);
			}
			check.run();
			MediaScannerConnection.scanFile(context, new String[]{output.getAbsolutePath()},
					new String[]{"image/png"}, done);
		} catch (Exception error) {
			if (output != null) output.delete();
			throw error;
		}
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(code, permissions, results);
		if (code == REQUEST_BACKGROUND_STORAGE) {
			boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
			if (web != null) web.evaluateJavascript(
					"window.backgroundExportPermissionResult && window.backgroundExportPermissionResult("
							+ granted + ")", null);
			return;
		}
		if (code != REQUEST_LEGACY_STORAGE) return;
		byte[] png = pendingExport;
		pendingExport = null;
		if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED
				|| png == null) {
			exportFinished(false, "未获得相册保存权限，请允许后重试");
			return;
		}
		io.execute(() -> saveLegacyGallery(png));
	}

	/**
	 * Can be called from any thread. The flags reset at once, and the page is told only if the
	 * editor is still alive.
	 */
	private void exportFinished(boolean success, String message) {
		saving = false;
		if (success) dirty = false;
		runOnUiThread(() -> {
			if (isFinishing() || isDestroyed() || web == null) return;
			web.evaluateJavascript("window.exportFinished(" + success + ","
					+ JSONObject.quote(message) + ")", null);
		});
	}

	@Override
	protected void onActivityResult(int code, int result, Intent data) {
		super.onActivityResult(code, result, data);
		if (code != PICK_IMAGE || imageCallback == null) return;
		Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
		if (uri == null && result == RESULT_OK && data != null
				&& data.getClipData() != null && data.getClipData().getItemCount() > 0)
			uri = data.getClipData().getItemAt(0).getUri();
		imageCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
		imageCallback = null;
	}

	/**
	 * With a WebView, the decision to close goes to the page's requestEditorClose; if the page
	 * lacks that function, nothing happens.
	 */
	private void requestClose() {
		if (web == null) {
			finish();
			return;
		}
		web.evaluateJavascript("window.requestEditorClose && window.requestEditorClose()", null);
	}

	@Override
	public void onBackPressed() {
		if (web == null) {
			requestClose();
			return;
		}
		web.evaluateJavascript("window.closeEditorDialog && window.closeEditorDialog()",
				result -> {
			if (!"true".equals(result)) requestClose();
		});
	}

	@Override
	public void finish() {
		super.finish();
		if (returningInBackground) overridePendingTransition(0, 0);
		else overridePendingTransition(R.anim.avatar_return_enter, R.anim.avatar_return_exit);
	}

	@Override
	protected void onDestroy() {
		archiveHandler.removeCallbacksAndMessages(null);
		if (pendingDraftEditor.get() == this) pendingDraftEditor.clear();
		if (imageCallback != null) {
			imageCallback.onReceiveValue(null);
			imageCallback = null;
		}
		pendingExport = null;
		if (web != null) {
			web.removeJavascriptInterface("AvatarHost");
			web.stopLoading();
			web.destroy();
			web = null;
		}
		io.shutdown();
		super.onDestroy();
	}
}
