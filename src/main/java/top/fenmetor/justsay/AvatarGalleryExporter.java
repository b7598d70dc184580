package top.fenmetor.justsay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

/**
 * Prepares an edited PNG for the gallery under the session captured when the editor opened: the
 * session must still match, the membership must allow the avatar tool, and a visible watermark is
 * drawn when the export policy asks for one. Unchanged bytes are returned otherwise.
 */
final class AvatarGalleryExporter {
	/** Its message is shown on the page as it is. */
	static class SessionException extends Exception {
		SessionException(String message) {
			super(message);
		}
	}

	private final Context context;
	private final String owner;
	private final long generation;

	AvatarGalleryExporter(Context context, String ownerUserId, long authGeneration) {
		this.context = context;
		this.owner = ownerUserId;
		this.generation = authGeneration;
	}

	/**
	 * The same rule as AvatarReplaceActivity.ensureExportSession: login not required, the same
	 * auth generation, and the same user, or "" for a guest.
	 */
	void check() throws SessionException {
		ApiClient api = new ApiClient(context);
		if (api.loginRequired() || api.authGeneration() != generation
				|| !owner.equals(api.hasLoginSession() ? api.accountUserId() : ""))
			throw new SessionException("登录已变化，已停止保存，编辑内容已保留");
	}

	/**
	 * The membership messages are already written for the user, so they become SessionException
	 * messages. A guest owner has no membership and is refused by the repository.
	 */
	byte[] prepare(byte[] png) throws Exception {
		check();
		boolean watermark;
		try {
			MembershipSnapshot membership = new ApiClient(context).verifiedMembership(owner, true);
			watermark = ChatScreenshotExportPolicy.requiresWatermark(membership.account,
					membership.verifiedAt);
		} catch (Exception error) {
			throw new SessionException(error.getMessage());
		}
		// The membership call may take a while, so the session is checked again afterwards.
		check();
		if (!watermark) return png;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeByteArray(png, 0, png.length, options);
		} catch (OutOfMemoryError error) {
			// An Error would escape the callers' catch blocks and leave the save unfinished.
			throw new IllegalStateException("内存不足", error);
		}
		if (bitmap == null) throw new IllegalArgumentException("导出图片无效或过大");
		try {
			// White text with a dark shadow stays readable on light and dark screenshots.
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.argb(200, 255, 255, 255));
			paint.setTextSize(Math.max(18, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 14f));
			paint.setShadowLayer(paint.getTextSize() / 8, 0, 0, Color.argb(160, 0, 0, 0));
			paint.setTextAlign(Paint.Align.RIGHT);
			float margin = paint.getTextSize() * 0.6f;
			new Canvas(bitmap).drawText(context.getString(R.string.app_name),
					bitmap.getWidth() - margin, bitmap.getHeight() - margin, paint);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			return output.toByteArray();
		} finally {
			bitmap.recycle();
		}
	}
}
