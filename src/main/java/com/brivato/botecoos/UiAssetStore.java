/*
 * Serves a WebView's subresource requests from a local store of UI assets whose paths, SHA-256
 * hashes, MIME types and sizes come from a remote manifest. refresh downloads and validates that
 * manifest into the volatile current map and prunes cached objects it no longer lists. intercept
 * looks up each request path in current and hands matches to read, which tries the device cache,
 * then APK-bundled objects, then a download, all checked against the manifest entry. warm runs
 * read over every entry to pre-fill the cache. When current is empty, every request falls through
 * to the WebView's own loading.
 */
package com.brivato.botecoos;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class UiAssetStore {
  private static final String BASE = "https://painel.example";
  /**
   * One manifest record; size is held as an int after parse has bounded it by
   * AssetPolicy.MAX_FILE.
   */
  private static final class Entry {
    final String hash,mime;
    final int size;
    Entry(String h,String m,int s){hash=h;mime=m;size=s;}
  }
  private static final class Payload {
    final InputStream stream;final String source;
    Payload(InputStream s,String source){stream=s;this.source=source;}
  }
  /**
   * Returning false makes warm stop early without an error.
   */
  public interface Progress {boolean update(int done,int total);}
  // Remembers file size and modification time so an already verified cache file is not hashed again.
  private static final class Stamp {
    final long size,modified;
    Stamp(File f){size=f.length();modified=f.lastModified();}
    boolean matches(File f,int expected){return size==expected&&f.length()==size&&f.lastModified()==modified;}
  }
  private final Context context;
  private final File cache;
  private final String origin;
  /**
   * True only for the constructor taking an explicit base, which makes intercept use the
   * origin-checking form of AssetPolicy.requestPath.
   */
  private final boolean publicClient;
  private final Map<String,Object> locks=new ConcurrentHashMap<>();
  /**
   * Replaced as a whole by refresh, so intercept sees either the old or the new map, never a
   * partly built one.
   */
  private volatile Map<String,Entry> current=Collections.emptyMap();
  private final Set<String> bundled=new HashSet<>();
  /**
   * Maps a bundled hash to the size it was verified at, so a manifest giving the same hash a
   * different size forces verification again.
   */
  private final Map<String,Integer> verifiedBundled=new ConcurrentHashMap<>();
  private final Map<String,Stamp> verifiedFiles=new ConcurrentHashMap<>();

  public UiAssetStore(Context c){this(c,BASE,false);}
  public UiAssetStore(Context c,String base){this(c,base,true);}
  private UiAssetStore(Context c,String base,boolean pinned){
    context=c.getApplicationContext();
    origin=base;
    publicClient=pinned;
    cache=new File(c.getCacheDir(),"public-ui-v1");
    cache.mkdirs();
    // Hashes shipped inside the APK; a missing or invalid bundled manifest just leaves the set empty.
    try(InputStream s=context.getAssets().open("ui/manifest.json")){
      for(Entry e:parse(new JSONObject(new String(bytes(s,500000),StandardCharsets.UTF_8))).values())bundled.add(e.hash);
    }catch(Exception ignored){}
  }

  private static Map<String,Entry>parse(JSONObject m)throws Exception{
    // The whole manifest is rejected unless schema is 1 and revision passes AssetPolicy.hash.
    if(m.getInt("schema")!=1||!AssetPolicy.hash(m.getString("revision")))throw new IOException("Versão dos arquivos inválida.");
    JSONObject files=m.getJSONObject("files");
    if(files.length()>512)throw new IOException("Catálogo de arquivos muito grande.");
    Map<String,Entry>out=new LinkedHashMap<>();Iterator<String>keys=files.keys();long total=0;
    while(keys.hasNext()){String path=keys.next();JSONObject f=files.getJSONObject(path);String sha=f.getString("sha256"),type=f.getString("mime");long size=f.getLong("size");
      // A single bad entry fails the entire parse, so no partial catalogue is ever installed.
      if(!AssetPolicy.path(path)||!AssetPolicy.hash(sha)||size<0||size>AssetPolicy.MAX_FILE||!type.matches("(?:application/javascript|text/css|font/woff2|image/(?:png|webp|jpeg|svg\\+xml))"))throw new IOException("Arquivo fora do pacote público.");
      // The running total is checked after each entry, so the limit applies to the sum of all
      // listed sizes.
      total+=size;if(total>AssetPolicy.MAX_TOTAL)throw new IOException("Pacote maior que o limite local.");out.put(path,new Entry(sha,type,(int)size));}
    return Collections.unmodifiableMap(out);
  }

  public synchronized void refresh()throws Exception{
    // On any failure current is emptied, so intercept passes everything through until a later
    // refresh succeeds; prune runs only after a successful parse.
    try{current=parse(new JSONObject(new String(network("/assets/ui-manifest.json",500000),StandardCharsets.UTF_8)));prune();}
    catch(Exception e){current=Collections.emptyMap();throw e;}
  }

  /**
   * Best-effort refresh for callers that cannot handle errors.
   */
  public void navigation(){try{refresh();}catch(Exception ignored){}}

  // Downloads every listed asset, images last; stops when the progress callback returns false.
  public void warm(Progress p)throws Exception{
    // List.sort is stable, so non-image entries keep the manifest's key order from the
    // LinkedHashMap and only images move to the end.
    refresh();List<Map.Entry<String,Entry>>items=new ArrayList<>(current.entrySet());items.sort(Comparator.comparingInt(i->i.getValue().mime.startsWith("image/")?1:0));
    // One 60-second deadline covers the whole loop, and cancellation is checked before each item.
    // The final update reports done equal to total when nothing was skipped.
    long deadline=System.nanoTime()+60_000_000_000L;int done=0;for(Map.Entry<String,Entry>i:items){if(!p.update(done,items.size()))return;if(System.nanoTime()>deadline)throw new IOException("A atualização demorou mais que o esperado. Tente novamente.");read(i.getKey(),i.getValue()).stream.close();done++;}p.update(done,items.size());
  }

  public WebResourceResponse intercept(WebResourceRequest req){
    // Non-GET, main-frame and Range requests return null so the WebView loads them itself, since a
    // full cached body cannot answer a byte range.
    if(!"GET".equals(req.getMethod())||req.isForMainFrame()||req.getRequestHeaders().keySet().stream().anyMatch(k->k.equalsIgnoreCase("Range")))return null;
    String path=publicClient?AssetPolicy.requestPath(req.getUrl().toString(),origin):AssetPolicy.requestPath(req.getUrl().toString());
    Entry entry=path==null?null:current.get(path);
    if(entry==null)return null;
    try{
      Payload payload=read(path,entry);
      Map<String,String>headers=new HashMap<>();headers.put("Cache-Control","no-store");headers.put("X-Content-Type-Options","nosniff");headers.put("X-Boteco-Asset",payload.source);
      // Images and fonts get no charset, while script and CSS are declared UTF-8.
      return new WebResourceResponse(entry.mime,entry.mime.startsWith("image/")||entry.mime.startsWith("font/")?null:"UTF-8",200,"OK",headers,payload.stream);
    }catch(Exception ignored){return null;}
  }

  // Serves from the device cache, then the APK, then downloads; every source is checked against the manifest hash.
  private Payload read(String path,Entry e)throws Exception{
    // The lock is per hash, so two paths sharing content also share the lock and the cached file.
    synchronized(locks.computeIfAbsent(e.hash,x->new Object())){
      File cached=new File(cache,e.hash);
      // A Stamp that still matches skips rehashing. A failed check drops the stamp and falls
      // through to the APK or a download, which then replaces the file.
      if(cached.isFile())try{Stamp verified=verifiedFiles.get(e.hash);if(verified==null||!verified.matches(cached,e.size)){try(InputStream in=new FileInputStream(cached)){AssetStreams.verify(in,null,e.size,e.hash);}verifiedFiles.put(e.hash,new Stamp(cached));}return new Payload(new FileInputStream(cached),"device-cache");}catch(Exception bad){verifiedFiles.remove(e.hash);}
      if(bundled.contains(e.hash))try{if(!Integer.valueOf(e.size).equals(verifiedBundled.get(e.hash))){try(InputStream check=context.getAssets().open("ui/objects/"+e.hash)){AssetStreams.verify(check,null,e.size,e.hash);}verifiedBundled.put(e.hash,e.size);}return new Payload(context.getAssets().open("ui/objects/"+e.hash),"apk");}catch(Exception ignored){verifiedBundled.remove(e.hash);}
      // The temp file lives in the cache directory so that renameTo stays on the same filesystem.
      File temp=File.createTempFile("asset-",".part",cache);
      try{
        HttpURLConnection c=connection(path);
        try{
          // An unknown length (-1) passes here, and AssetStreams.verify then enforces the exact
          // size and hash while writing.
          if(c.getResponseCode()!=200||c.getContentLengthLong()>e.size)throw new IOException("Servidor não confirmou os arquivos atualizados.");
          try(InputStream in=c.getInputStream();FileOutputStream out=new FileOutputStream(temp)){AssetStreams.verify(in,out,e.size,e.hash);out.getFD().sync();}
        }finally{c.disconnect();}
        // The old file is removed first because renameTo may not overwrite an existing target.
        if(cached.exists()&&!cached.delete())throw new IOException("Não foi possível substituir a atualização.");
        if(!temp.renameTo(cached))throw new IOException("Não foi possível salvar a atualização.");
        verifiedFiles.put(e.hash,new Stamp(cached));
      }
      finally{temp.delete();}
      return new Payload(new FileInputStream(cached),"download");
    }
  }

  // Deletes cached objects that the current manifest no longer lists.
  private void prune(){
    Set<String>keep=new HashSet<>();for(Entry e:current.values())keep.add(e.hash);
    // Only names of 64 lowercase hex characters are deleted, which spares other files in the
    // directory.
    File[]files=cache.listFiles();if(files!=null)for(File f:files)if(!keep.contains(f.getName())&&f.getName().matches("[a-f0-9]{64}")){f.delete();verifiedFiles.remove(f.getName());}
    verifiedBundled.keySet().retainAll(keep);
  }

  private HttpURLConnection connection(String path)throws Exception{
    if(origin==null||origin.isEmpty())throw new IOException("Configure o servidor antes de atualizar a interface.");
    HttpURLConnection c=(HttpURLConnection)new URL(origin+path).openConnection();
    // With redirects off and identity encoding, the received bytes are exactly those the manifest
    // hash and size describe.
    c.setInstanceFollowRedirects(false);c.setConnectTimeout(4000);c.setReadTimeout(5000);c.setUseCaches(false);c.setRequestProperty("Accept-Encoding","identity");c.setRequestProperty("User-Agent","BotecoOS-Assets/1");return c;
  }

  private byte[] network(String path,int max)throws Exception{
    HttpURLConnection c=connection(path);
    try{
      if(c.getResponseCode()!=200||c.getContentLengthLong()>max)throw new IOException("Servidor não confirmou os arquivos atualizados.");
      try(InputStream in=c.getInputStream()){return bytes(in,max);}
    }finally{c.disconnect();}
  }

  private static byte[] bytes(InputStream in,int max)throws IOException{
    // Initial capacity is capped at 64 KiB. A read that would push the total past max fails, so
    // with max 500000 a 500001-byte body is rejected.
    ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(max,65536));byte[]b=new byte[32768];int n;
    while((n=in.read(b))!=-1){if(out.size()+n>max)throw new IOException("Arquivo maior que o permitido.");out.write(b,0,n);}
    return out.toByteArray();
  }
}
