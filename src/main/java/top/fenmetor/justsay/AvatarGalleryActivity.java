/*
 * Lets the user pick one image and returns its content URI to the caller, with read permission
 * granted, either from an in-app grid of MediaStore images or from the system picker. On create it
 * builds the whole UI in code, then loads at once if read access is held, otherwise it requests
 * access and loads after a grant. The query runs on a serial executor, and its rows are applied on
 * the UI thread only while the generation token still matches. Rows are grouped into albums for a
 * spinner that filters the visible list the grid adapter reads. Thumbnails decode on a two-thread
 * pool into a byte-bounded LRU cache keyed by image id.
 */
package top.fenmetor.justsay;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 头像选择页。
 * <p>
 * 1. 有访问权：读取相册并显示自定义网格，可按相册筛选；
 * 2. 无权限/读取失败：可点右上角打开系统图片选择器。
 */
public final class AvatarGalleryActivity extends Activity {

    /**
     * Request codes that tell the permission callback and the system picker result apart; they
     * only need to differ from each other.
     */
    private static final int PERMISSION_REQUEST = 71;
    private static final int SYSTEM_PICK_REQUEST = 72;

    private static final int BLUE = Color.rgb(37, 99, 235);
    private static final int BG = Color.rgb(247, 249, 252);

    /**
     * Thumbnails decode two at a time, while the single-thread query executor runs MediaStore
     * queries one after another in submission order.
     */
    private final ExecutorService images = Executors.newFixedThreadPool(2);
    private final ExecutorService query = Executors.newSingleThreadExecutor();
    /**
     * The limit counts bytes because sizeOf returns each bitmap's byte count: 12*1024*1024 is
     * 12,582,912 bytes, and a 256x256 ARGB_8888 thumbnail takes 262,144, so about 48 of those fit
     * before the least recently used are evicted.
     */
    private final LruCache<Long, Bitmap> cache =
            new LruCache<Long, Bitmap>(12 * 1024 * 1024) {
                @Override
                protected int sizeOf(Long key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * Holds every row from the last accepted query; visible is the filtered subset that the
     * adapter and click handler index into.
     */
    private final ArrayList<Photo> photos = new ArrayList<>();
    private final ArrayList<Photo> visible = new ArrayList<>();
    /**
     * Maps bucket id to the first name seen for it; insertion order keeps the spinner in query
     * order, so an album appears where its newest image does.
     */
    private final LinkedHashMap<String, String> albums = new LinkedHashMap<>();

    private PhotoAdapter adapter;
    private Spinner album;
    private TextView message;
    private GridView grid;
    /**
     * Raised on every load and on destroy; a query result is applied only if its captured token
     * still equals this, so stale results are dropped.
     */
    private int generation;
    /**
     * Once a result is set, later taps are ignored, so at most one result is ever set.
     */
    private boolean chosen;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(BG);
        // 按系统栏 inset 设置内边距，让内容留在安全区内。
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            // Consuming the insets keeps child views from applying the same system bar padding
            // again.
            return insets.consumeSystemWindowInsets();
        });

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("返回");
        back.setOnClickListener(view -> finish());
        head.addView(back, new LinearLayout.LayoutParams(
                dp(64), dp(52)));
        TextView title = text("选择图片", 18);
        title.setGravity(Gravity.CENTER);
        head.addView(title, new LinearLayout.LayoutParams(
                0, dp(52), 1));
        Button picker = button("系统相册");
        picker.setTextSize(12);
        picker.setOnClickListener(view -> systemPicker());
        head.addView(picker, new LinearLayout.LayoutParams(
                dp(86), dp(52)));
        content.addView(head);

        album = new Spinner(this);
        content.addView(album, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

        message = text("正在读取相册…", 13);
        message.setPadding(dp(16), dp(8), dp(16), dp(8));
        content.addView(message);

        grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(dp(3));
        grid.setVerticalSpacing(dp(3));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        adapter = new PhotoAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, clicked, position, id) -> {
            // Ignores taps after a choice and positions outside the current visible list.
            if (chosen || position >= visible.size()) {
                return;
            }
            chosen = true;
            // The caller gets the image's content URI together with the read grant flag.
            setResult(RESULT_OK, new Intent().setData(visible.get(position).uri())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            finish();
        });
        content.addView(grid, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        // Asks for insets now so the padding listener runs once the view is attached.
        content.requestApplyInsets();

        if (hasAccess()) {
            load();
        } else {
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? Manifest.permission.READ_MEDIA_IMAGES
                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Manifest.permission.READ_MEDIA_IMAGES
                    : Manifest.permission.READ_EXTERNAL_STORAGE;
            // On API 34 and later both media permissions are requested together so the user may
            // grant access to selected images only; below that the single permission chosen above
            // is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                requestPermissions(new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                }, PERMISSION_REQUEST);
            } else {
                requestPermissions(new String[]{permission},
                        PERMISSION_REQUEST);
            }
        }
    }

    /**
     * On API 33 and later, full image access or, on 34 and later, user-selected access counts;
     * older releases need external storage read permission.
     */
    private boolean hasAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    && checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int request,
            String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != PERMISSION_REQUEST) {
            return;
        }
        // Checks the current grant state rather than the results array, so a partial grant also
        // starts loading.
        if (hasAccess()) {
            load();
        } else {
            album.setVisibility(View.GONE);
            message.setText("未授权读取相册，可点右上角“系统相册”选择图片。");
        }
    }

    private void load() {
        // Captures the new generation so this load's results can be told apart from any later
        // load's.
        final int token = ++generation;
        query.execute(() -> {
            ArrayList<Photo> loaded = new ArrayList<>();
            String error = null;
            // The projection order fixes the column indexes read below; rows come newest first,
            // with id breaking ties when two images share a DATE_ADDED.
            try (Cursor cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.BUCKET_ID,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                    }, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC,"
                            + MediaStore.Images.Media._ID + " DESC")) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // A null bucket id becomes an empty string, so all such images share one
                        // album, and a null album name gets a fallback label.
                        loaded.add(new Photo(cursor.getLong(0),
                                cursor.isNull(1) ? "" : cursor.getString(1),
                                cursor.isNull(2) ? "其他图片" : cursor.getString(2)));
                    }
                }
            } catch (Exception e) {
                // Rows read before the failure remain in loaded and are still published, with this
                // message replacing the usual hint.
                error = "相册读取失败，可使用右上角“系统相册”重试。";
            }
            String result = error;
            runOnUiThread(() -> {
                // Drops the result if the activity is going away or a newer load has started since
                // this one.
                if (isFinishing() || isDestroyed() || token != generation) {
                    return;
                }
                photos.clear();
                photos.addAll(loaded);
                albums.clear();
                for (Photo photo : photos) {
                    // Keeps the first name seen for each bucket id, so duplicate ids collapse into
                    // one album.
                    albums.putIfAbsent(photo.bucket, photo.bucketName);
                }
                ArrayList<String> names = new ArrayList<>();
                names.add("全部图片");
                names.addAll(albums.values());
                // Spinner position 0 means all images, and position n maps to keys.get(n - 1):
                // with albums {A: "Camera", B: "Screens"}, names are [all, Camera, Screens], and
                // picking position 2 filters bucket B.
                ArrayList<String> keys = new ArrayList<>(albums.keySet());
                album.setAdapter(new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item, names));
                album.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int position, long id) {
                        filter(position == 0 ? null : keys.get(position - 1));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                filter(null);
                // The error text overrides whatever hint filter has just written.
                if (result != null) {
                    message.setText(result);
                }
            });
        });
    }

    /**
     * Rebuilds visible from photos, keeping every photo when bucket is null and only exact bucket
     * matches otherwise; the adapter must be notified after each rebuild.
     */
    private void filter(String bucket) {
        visible.clear();
        for (Photo photo : photos) {
            if (bucket == null || bucket.equals(photo.bucket)) {
                visible.add(photo);
            }
        }
        adapter.notifyDataSetChanged();
        // Scrolls back to the top so a shorter list is not shown from an old position.
        grid.setSelection(0);
        // An empty list points to the system picker; on API 34 and later without full image access
        // the hint notes that only granted images are shown.
        message.setText(visible.isEmpty()
                ? "暂无可访问图片，可使用右上角系统相册选择。"
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED
                ? "仅显示已授权图片 · 点图片直接返回"
                : "点图片直接返回");
    }

    private void systemPicker() {
        // API 33 and later use the photo picker action; older releases use ACTION_PICK on the
        // external images collection.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new Intent(MediaStore.ACTION_PICK_IMAGES)
                : new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no activity can handle the intent, the error is shown in the message line instead of
        // leaving the screen.
        try {
            startActivityForResult(intent, SYSTEM_PICK_REQUEST);
        } catch (Exception e) {
            message.setText("无法打开系统相册，请检查相册应用。");
        }
    }

    @Override
    protected void onActivityResult(int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);
        // Cancellation or a missing URI leaves this screen open so the user can try again.
        if (request == SYSTEM_PICK_REQUEST && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            chosen = true;
            setResult(RESULT_OK, new Intent().setData(data.getData())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Raising generation makes any pending query callback drop its result; both executors are
        // then stopped and cached bitmaps released.
        generation++;
        query.shutdownNow();
        images.shutdownNow();
        cache.evictAll();
        super.onDestroy();
    }

    /**
     * Reads visible directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private final class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return visible.size();
        }

        @Override
        public Object getItem(int position) {
            return visible.get(position);
        }

        @Override
        public long getItemId(int position) {
            return visible.get(position).id;
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            // Reuses the recycled view when it is an ImageView, so each grid cell is rebound
            // instead of rebuilt.
            ImageView view = convert instanceof ImageView
                    ? (ImageView) convert : new ImageView(AvatarGalleryActivity.this);
            // A cell is a third of the screen width after two 3dp gaps, and never under 72dp: at
            // 1080px and density 3 that is (1080 - 18) / 3 = 354px, above the 216px minimum.
            final int cell = Math.max(dp(72), (getResources()
                    .getDisplayMetrics().widthPixels - dp(6)) / 3);
            view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, cell));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setBackgroundColor(Color.rgb(233, 238, 246));
            Photo photo = visible.get(position);
            // The tag records which photo this view currently shows, so async work can tell when
            // the view has been rebound.
            view.setTag(photo.id);
            view.setContentDescription("图片 " + (position + 1));
            Bitmap bitmap = cache.get(photo.id);
            // Setting the cached bitmap, or null on a miss, clears any image left from the view's
            // previous photo.
            view.setImageBitmap(bitmap);
            if (bitmap == null) {
                images.execute(() -> {
                    // 视图可能已被复用给其他图片，标签不符时不再加载。
                    if (isDestroyed() || !java.util.Objects.equals(
                            view.getTag(), photo.id)) {
                        return;
                    }
                    Bitmap loaded = null;
                    try {
                        // API 29 and later request a thumbnail sized to the cell; older releases
                        // fetch the MINI_KIND thumbnail by id.
                        loaded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                ? getContentResolver().loadThumbnail(photo.uri(),
                                new Size(cell, cell), null)
                                : MediaStore.Images.Thumbnails.getThumbnail(
                                getContentResolver(), photo.id,
                                MediaStore.Images.Thumbnails.MINI_KIND, null);
                    } catch (Exception ignored) {
                    }
                    // A failed decode is not cached, so the cell keeps its placeholder and a later
                    // bind tries again.
                    if (loaded == null) {
                        return;
                    }
                    cache.put(photo.id, loaded);
                    Bitmap thumbnail = loaded;
                    // The tag is checked again on the UI thread because the view may have been
                    // rebound while decoding.
                    runOnUiThread(() -> {
                        if (!isDestroyed() && java.util.Objects.equals(
                                view.getTag(), photo.id)) {
                            view.setImageBitmap(thumbnail);
                        }
                    });
                });
            }
            return view;
        }
    }

    /**
     * One MediaStore row: image id, album bucket id and album display name; uri rebuilds the
     * content URI from the images collection and id.
     */
    private record Photo(long id, String bucket, String bucketName) {
        Uri uri() {
            return ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }
    }

    /**
     * Builds a label in the shared dark text colour, sized in sp.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(24, 39, 75));
        return view;
    }

    private Button button(String value) {
        Button button = new Button(this);
        button.setText(value);
        // 去掉主题按钮的背景、阴影、内边距和默认最小宽度。
        button.setTextSize(14);
        button.setTextColor(BLUE);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setElevation(0);
        button.setStateListAnimator(null);
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        return button;
    }

    /**
     * Converts dp to pixels with rounding: 48dp at density 2.75 gives 132px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
