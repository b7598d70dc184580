/*
 * Fetches the current Android release description over HTTPS and maps its JSON to an
 * AppUpdateRelease. fetch rejects any non-200 reply, reads at most 131072 bytes of body, then
 * fills the release from seven JSON fields.
 */
package top.fenmetor.justsay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class AppUpdateCatalog {
    static AppUpdateRelease fetch() throws Exception {
        URL url=new URL("https://api.updates.example/api/releases/current?platform=Android");
        if(!"https".equals(url.getProtocol())) throw new IOException("更新服务必须使用安全连接");
        HttpURLConnection connection=(HttpURLConnection)url.openConnection();
        // Redirects are not followed, so a 3xx reply fails the 200 check below; identity encoding
        // keeps the size limit on the raw body.
        try{connection.setConnectTimeout(5000);connection.setReadTimeout(8000);connection.setInstanceFollowRedirects(false);connection.setUseCaches(false);connection.setRequestProperty("Cache-Control","no-cache, no-store");connection.setRequestProperty("Accept-Encoding","identity");
            if(connection.getResponseCode()!=200) throw new IOException("暂时无法读取更新，请稍后重试");
            // The limit is checked before each write, so a body of exactly 131072 bytes passes and
            // one more byte throws.
            try(InputStream input=connection.getInputStream();ByteArrayOutputStream body=new ByteArrayOutputStream()){byte[]buffer=new byte[4096];int count;while((count=input.read(buffer))!=-1){if(body.size()+count>131072)throw new IOException("更新信息无效");body.write(buffer,0,count);}
                // build is read as a string and parsed, so a missing or non-numeric build makes
                // fetch throw NumberFormatException; other fields fall back to opt defaults.
                JSONObject object=new JSONObject(body.toString(StandardCharsets.UTF_8.name()));return new AppUpdateRelease(object.optString("platform"),object.optString("version"),Long.parseLong(object.optString("build")),object.optLong("fileSize"),object.optString("sha256"),object.optString("downloadUrl"),object.optString("releaseNotes"));}
        }finally{connection.disconnect();}
    }
}
