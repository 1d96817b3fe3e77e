/*
 * Uploads one local file, often a call recording, on its own thread as a multipart/form-data
 * request with one text part and one file part. A constructor stores the path, name, target and
 * call details, and records the file in the engine's pendingList as "name,path,". It also stamps
 * asynccfgsave. Once the thread is started, run() fills the URL and name placeholders, picks a
 * streaming mode from engine.uploadMode, writes the body and reads the response code. A successful
 * upload removes that pendingList entry and a failed one keeps it. With useDefaults and mode 2,
 * the local file may be deleted at the end.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Each instance handles one file: a constructor sets the fields before the thread starts, and
 * run() reads them on the new thread.
 */
public class HttpFileUploader extends Thread  {
	/**
	 * Supplies URLs, settings, logging, notifications and the shared pendingList; every
	 * constructor sets it.
	 */
	PhoneEngine engine=null;
	
	  /**
	   * Local file to send; when empty, run() uses fileName as the path.
	   */
	  String filePath = "";
	  /**
	   * Upload name sent in the part header and X-filename; run() fills its placeholders, and
	   * derives it from filePath when empty.
	   */
	  String fileName = "";
	  /**
	   * Read only at the end of run(): value 2, together with useDefaults, deletes the local file
	   * and its variants. Constructors without pmode keep 3.
	   */
	  int mode = 3;
	  /**
	   * When true and url is empty, run() tries engine.defaultUrl and then engine.fallbackUrl;
	   * only the explicit-URL constructor leaves it false.
	   */
	  boolean useDefaults=false;
	  /**
	   * Explicit target; error notifications show this field, not the resolved address, so they
	   * carry an empty address for the default-URL constructors.
	   */
	  String url = "";
	  /**
	   * Call details: each fills its URL or name placeholder only when non-empty, and each is
	   * always sent as an X- header, empty if unset.
	   */
	  String callId="";
      String user="";
      String caller="";
	  String called="";


	/**
	 * Targets the engine's default URL, with pmode deciding whether the local file is deleted
	 * after the upload.
	 */
	public HttpFileUploader( String path,String name, PhoneEngine engine, int pmode)
	   {
		try {
		  this.engine=engine;
   	      this.setName("HTTPUp");
		  useDefaults=true;
 	      filePath=path;
  	      fileName=name;
  	      mode=pmode;
		  engine.lastTime=PhoneEngine.currentTimeMs();
		  // The file is queued in pendingList as "name,path," (once) before the upload starts, so
		  // the entry remains if the thread never completes.
		  synchronized (engine) { if (engine.storedCount>0 && engine.pendingList.indexOf(fileName+","+filePath+",")<0) { engine.pendingList=engine.pendingList+fileName+","+filePath+","; engine.quarivia.asynccfgsave=PhoneEngine.currentTimeMs(); } }
		} catch (Throwable xt) { engine.logError(2,"HTTPFileUpload ctor",xt); }
	  }
	  
              /**
               * Like the first constructor, plus the call details used for the CALLID, USER,
               * CALLER and CALLED placeholders and headers.
               */
              public HttpFileUploader( String path, String name, PhoneEngine engine, int pmode, String callid,String user2,String caller2, String called2)
	   {
		try {
		  this.engine=engine;
   	          this.setName("HTTPU4p");
		  useDefaults=true;
 	          filePath=path;
  	          fileName=name;
  	          mode=pmode;
                  callId=callid;
                  user=user2;
                  caller=caller2;
                  called=called2;
		  engine.lastTime=PhoneEngine.currentTimeMs();
		  synchronized (engine) { if (engine.storedCount>0 && engine.pendingList.indexOf(fileName+","+filePath+",")<0) { engine.pendingList=engine.pendingList+fileName+","+filePath+","; engine.quarivia.asynccfgsave=PhoneEngine.currentTimeMs(); } }
		} catch (Throwable xt) { engine.logError(2,"HTTPFileUpload ctor",xt); }
	  }

   /**
    * Sends to purl with no default fallback; mode stays 3, so run() never deletes the local file
    * for this constructor.
    */
   public HttpFileUploader(String purl,String path,String name, PhoneEngine engine)
   {
	try {
	   this.engine=engine;
   	   this.setName("HTTPUp2");
 	   useDefaults=false;
   	   url=purl;
 	   filePath=path;
  	   fileName=name;
       engine.lastTime=PhoneEngine.currentTimeMs();
	   synchronized (engine) { if (engine.storedCount>0 && engine.pendingList.indexOf(fileName+","+filePath+",")<0) { engine.pendingList=engine.pendingList+fileName+","+filePath+","; engine.quarivia.asynccfgsave=PhoneEngine.currentTimeMs(); } }
	} catch (Throwable xt) { engine.logError(2,"HTTPUpload ctor2",xt); }
   }
   
   /**
    * Takes the engine from PhoneEngine.getInstance(); the catch logs only when that engine was
    * obtained.
    */
   public HttpFileUploader(String path,String name)
   {
    try {
      engine=PhoneEngine.getInstance();
   	  this.setName("HTTPUp2");
	   useDefaults=true;
 	   filePath=path;
  	   fileName=name;
	   engine.lastTime=PhoneEngine.currentTimeMs();
	   synchronized (engine) { if (engine.storedCount>0 && engine.pendingList.indexOf(fileName+","+filePath+",")<0) { engine.pendingList=engine.pendingList+fileName+","+filePath+","; engine.quarivia.asynccfgsave=PhoneEngine.currentTimeMs(); } }
    } catch (Throwable xt) { if (engine!=null) { engine.logError(2,"HTTPUpload ctor3",xt); } }
   }
   
   
   public void run() {
    // step marks progress and is printed in the upload error log, so a failure can be located;
    // e.g. 6 means the URL was built but opening the connection failed.
    int step=1;
    // The entry the constructor queued, before the name and path are filled in.
    String queued=fileName+","+filePath+",";
    try {
      // Drives both the pendingList update and, in mode 2, the file deletion at the end.
      boolean uploaded=false;
      try {
        engine.registerThread("HTTPFileUpload");
        Helper.initThread();
        if (filePath.length()<1) { filePath=fileName; } step++;
        // With both path and name empty, run() returns here, before any request and before the
        // final cleanup, so pendingList keeps the constructor's entry.
        if (filePath.length()<1) { return; }
        
        engine.setUploadState("http9");
        URLConnection connection = null;
        OutputStream output = null;
        PrintWriter writer = null;
        BufferedInputStream reader = null;
        String charset = "UTF-8";
        String param = "filename";
        // The boundary is the current millisecond count in hex, e.g. 255 would give "ff"; tail
        // reuses it to close the body.
        String boundary = Long.toHexString(System.currentTimeMillis());
        String crlf = "\r\n";
        int rc=200;
        String uploadUrl= "";
        // An explicit url wins, and the defaults apply only with useDefaults. If all three are
        // empty, opening the connection fails and the catch below reports it.
        try { step++; uploadUrl=url; if (uploadUrl.length()<1 && useDefaults) { uploadUrl=engine.defaultUrl; } if (uploadUrl.length()<1 && useDefaults) { uploadUrl=engine.fallbackUrl; }
          if (fileName.length()<1) { fileName=engine.resolveName(filePath); } else { fileName=engine.resolveName(fileName); }
          // DATETIME and DATE_TIME are checked before DATE and TIME because the shorter tokens
          // occur inside them; replacing DATE first would split DATETIME.
          if (uploadUrl.indexOf("DATETIME")>=0){ uploadUrl=engine.replacePlaceholder(uploadUrl,"DATETIME", PhoneEngine.dateTime()); }
          if (uploadUrl.indexOf("DATE_TIME")>=0){ uploadUrl=engine.replacePlaceholder(uploadUrl,"DATE_TIME", PhoneEngine.dateTime()); }
          if (uploadUrl.indexOf("DATE")>=0){ uploadUrl=engine.replacePlaceholder(uploadUrl,"DATE", PhoneEngine.date()); }
          if (uploadUrl.indexOf("TIME")>=0){ uploadUrl=engine.replacePlaceholder(uploadUrl,"TIME", PhoneEngine.time()); }
          if (uploadUrl.indexOf("SERVER")>=0){ uploadUrl=engine.replacePlaceholder(uploadUrl,"SERVER", engine.serverAddress(engine.settingIndex(5343))); }
          if (uploadUrl.indexOf("DATE")>=0){ uploadUrl=engine.replacePlaceholder(uploadUrl,"DATE", PhoneEngine.dateTime()); }
          // Call tokens are replaced only when their value is set; otherwise the literal token
          // stays in the URL.
          if (callId.length()>0 && uploadUrl.indexOf("CALLID")>=0){ uploadUrl=engine.replacePlaceholder(uploadUrl,"CALLID", callId); }
          if (user.length()>0 && uploadUrl.indexOf("USER")>=0){ uploadUrl=engine.replacePlaceholder(uploadUrl,"USER", user); }
          if (caller.length()>0 && uploadUrl.indexOf("CALLER")>=0){ uploadUrl=engine.replacePlaceholder(uploadUrl,"CALLER", caller); }
          if (called.length()>0 && uploadUrl.indexOf("CALLED")>=0){ uploadUrl=engine.replacePlaceholder(uploadUrl,"CALLED", called); }
            // The counter rises on every attempt that gets this far, whether or not the name uses
            // COUNTER; "rec_COUNTER" takes the value after this increment.
            engine.uploadCounter++;
            if (fileName.indexOf("COUNTER")>=0) { fileName=engine.replacePlaceholder(fileName,"COUNTER", PhoneEngine.intToString(engine.uploadCounter)); }
            if (fileName.indexOf("DATETIME")>=0){ fileName=engine.replacePlaceholder(fileName,"DATETIME", PhoneEngine.dateTime()); }
            if (fileName.indexOf("DATE_TIME")>=0){ fileName=engine.replacePlaceholder(fileName,"DATE_TIME", PhoneEngine.dateTime()); }
            if (fileName.indexOf("DATE")>=0){ fileName=engine.replacePlaceholder(fileName,"DATE", PhoneEngine.date()); }
            if (fileName.indexOf("TIME")>=0){ fileName=engine.replacePlaceholder(fileName,"TIME", PhoneEngine.time()); }
            if (fileName.indexOf("SERVER")>=0){ fileName=engine.replacePlaceholder(fileName,"SERVER", engine.serverAddress(engine.settingIndex(5343))); }
            if (fileName.indexOf("DATE")>=0){ fileName=engine.replacePlaceholder(fileName,"DATE", PhoneEngine.dateTime()); }
            if (callId.length()>0 && fileName.indexOf("CALLID")>=0){ fileName=engine.replacePlaceholder(fileName,"CALLID", callId); }
            if (user.length()>0 && fileName.indexOf("USER")>=0){ fileName=engine.replacePlaceholder(fileName,"USER", user); }
            if (caller.length()>0 && fileName.indexOf("CALLER")>=0){ fileName=engine.replacePlaceholder(fileName,"CALLER", caller); }
            if (called.length()>0 && fileName.indexOf("CALLED")>=0){ fileName=engine.replacePlaceholder(fileName,"CALLED", called); }
          // Only the first FILENAME token is replaced, or THEFILE if there is none; the cut skips
          // the token that matched. The name goes in once its own placeholders are filled.
          step++; int tokenPos=uploadUrl.indexOf("FILENAME"); int tokenLen=8; if (tokenPos<0){ tokenPos=uploadUrl.indexOf("THEFILE"); tokenLen=7; }     if (tokenPos>=0) { step++; uploadUrl=uploadUrl.substring(0,tokenPos)+fileName+uploadUrl.substring(tokenPos+tokenLen); }
          engine.log(engine.logLevel, "EVENT, http upload to: "+uploadUrl+" from file: "+filePath+" ("+fileName+")");
          step=6;
          // Only the exact prefixes "https" and "HTTPS" enable TLS, and this must happen before
          // the connection is opened.
          if (uploadUrl.indexOf("https")==0 || uploadUrl.indexOf("HTTPS")==0) { engine.enableTls(); }
          connection= new URL(uploadUrl).openConnection();
          // Allows 10 s to connect and 20 s per read; setDoOutput makes the request carry a body,
          // which HttpURLConnection sends as POST.
          step=6001; connection.setDoOutput(true); step=6002; connection.setConnectTimeout(10000); connection.setAllowUserInteraction(false); connection.setReadTimeout(20000);
          // These headers repeat the metadata outside the body, so a server can read it without
          // parsing the multipart parts.
          connection.setRequestProperty("X-type","fileupload");
          connection.setRequestProperty("X-filename",fileName);
          connection.setRequestProperty("X-user",user);
          connection.setRequestProperty("X-caller",caller);
          connection.setRequestProperty("X-called",called);
          connection.setRequestProperty("X-callid",callId);
          connection.setRequestProperty("X-server",engine.serverAddress(engine.settingIndex(5343)));
          connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
 	   	// The part headers are gathered in head first: the streaming mode must be set before the
 	   	// output is opened, and a fixed length counts them too.
 	   	step=6003; StringWriter head=new StringWriter(); writer = new PrintWriter(head,true);
   	   step=6004;
    	   writer.append("--"+boundary).append(crlf);
    	   writer.append("Content-Disposition: form-data; name=\"param\"").append(crlf);
    	   writer.append("Content-Type: text/plain; charset=" + charset).append(crlf);
    	   // The text part named "param" carries the literal value "filename".
    	   writer.append(crlf).append(param).append(crlf).flush();
    	   // Used only to guess the content type from the name.
    	   step=6005; File file = new File(filePath);
    	   step=6006;
    	   writer.append("--"+boundary).append(crlf);
    	   writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(crlf);
      	   String contentType="";
      	   // A known audio extension matches anywhere after the first character, e.g. "a.wav.txt"
      	   // is sent as audio/x-wav.
      	   if (fileName.indexOf(".wav")>0) {contentType="audio/x-wav"; } else if (fileName.indexOf(".mp3")>0) {contentType="audio/mpeg"; } else if (fileName.indexOf(".gsm")>0) {contentType="audio/x-gsm"; } else if (fileName.indexOf(".ogg")>0) {contentType="audio/ogg"; } 
      	   if (contentType.length()<1) { try { contentType=URLConnection.guessContentTypeFromName(file.getName()); } catch (Throwable ee1) {} }
      	   // guessContentTypeFromName returns null for unknown names, so both null and empty fall
      	   // back to a generic binary type.
      	   if (contentType==null || contentType.length()<1) { contentType="application/octet-stream"; }
    	   writer.append("Content-Type: "+contentType).append(crlf);
    	   writer.append("Content-Transfer-Encoding: binary").append(crlf);
    	   writer.append(crlf).flush(); step=6007;
            
            // chunk and fixed stay 0 when no mode is applied; tail closes the multipart body after
            // the file bytes.
            int chunk=0; long fixed=0; String tail=crlf+"--"+boundary+"--"+crlf;
            try {
               // Modes 3 and 4 use chunked streaming. Mode 3 does so only for files of at least
               // 5242880 bytes (5 MiB); mode 4 always does. Modes 1 and 2 use a fixed length, the
               // whole body's, instead. Other modes send the body buffered.
               if (engine.uploadMode==0 || engine.uploadMode>=3) {
                  if (engine.uploadMode==3 || engine.uploadMode==4) {
                    // In mode 4, flen stays -2, so its log shows no real size. In mode 3, files
                    // below 5242880 bytes get no streaming mode and are sent buffered by the
                    // connection.
                    boolean chunked=true; long flen=-2; if (engine.uploadMode==3) { flen=engine.fileLength(filePath); if (flen<5242880L) { chunked=false; } }
                    if (chunked) { engine.log(5,"EVENT, http set chuned streaming "+PhoneEngine.formatBytes(flen)); chunk=1024*1024; }
                    else { engine.log(5,"EVENT, http (warn) not set chuned streaming "+PhoneEngine.formatBytes(flen)); }
                  }
               } else {
                  long fileSize=engine.fileLength(filePath);
                  // Sizes at or above Integer.MAX_VALUE-1, and empty or unknown sizes, are skipped.
                  // Mode 2 always presets the length; mode 1 does so only above 5 MiB.
                  if (fileSize>0 && fileSize<Integer.MAX_VALUE-1) {
            	        // Example: a 6000000-byte file with 200 header bytes and an 11-character
            	        // boundary has a tail of 2+2+11+2+2 = 19 bytes, so fixed is 6000219.
            	        // tail.length() counts chars, which equal bytes because tail is ASCII.
            	        if (engine.uploadMode==2 || fileSize>5242880L) { engine.log(5,"EVENT, http set precalculated content length "+PhoneEngine.formatBytes(fileSize)); fixed=fileSize+head.toString().getBytes(charset).length+tail.length(); }
                  } else { engine.log(5,"EVENT, http (warn) content length was not preset "+PhoneEngine.formatBytes(fileSize)); }
               }
               // At most one of chunk and fixed is non-zero, since separate branches set them, and
               // either must be set before getOutputStream.
               if (connection instanceof HttpURLConnection) { if (chunk>0) { ((HttpURLConnection)connection).setChunkedStreamingMode(chunk); } if (fixed>0) { ((HttpURLConnection)connection).setFixedLengthStreamingMode(fixed); } }
            } catch (Throwable ex1) { engine.logError(5,"http apply httpuploadmode",ex1); }
          step=60021; try { output = connection.getOutputStream(); } catch (Throwable xz) { engine.logError(5,"upload error cannot open url at first try "+uploadUrl+" ("+fileName+")",xz); if (uploadUrl.contains("?")) { uploadUrl=engine.cutAt(uploadUrl,"?",true); } if (uploadUrl.endsWith(".wav") || uploadUrl.endsWith(".mp3") || uploadUrl.endsWith(".gsm") || uploadUrl.endsWith(".ogg")) { int slash=uploadUrl.lastIndexOf("/"); if (slash>9) { uploadUrl=uploadUrl.substring(0,slash); } } connection= new URL(uploadUrl).openConnection(); step=60012; connection.setDoOutput(true); step=60022; connection.setConnectTimeout(10000); connection.setAllowUserInteraction(false); connection.setReadTimeout(20000);
            connection.setRequestProperty("X-type","fileupload");
            connection.setRequestProperty("X-filename",fileName);
            connection.setRequestProperty("X-user",user);
            connection.setRequestProperty("X-caller",caller);
            connection.setRequestProperty("X-called",called);
            connection.setRequestProperty("X-callid",callId);
            connection.setRequestProperty("X-server",engine.serverAddress(engine.settingIndex(5343)));
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary); step=60023; if (connection instanceof HttpURLConnection) { if (chunk>0) { ((HttpURLConnection)connection).setChunkedStreamingMode(chunk); } if (fixed>0) { ((HttpURLConnection)connection).setFixedLengthStreamingMode(fixed); } } output = connection.getOutputStream(); }
 	   	// Autoflush covers only println, printf and format, not append, so the part headers are
 	   	// flushed by hand before the raw file bytes are written directly to output.
 	   	writer = new PrintWriter( new OutputStreamWriter(output, charset),true); writer.append(head.toString()).flush();
            
      	   // The file is read raw and copied in 2048-byte blocks, with c counting the bytes sent.
      	   reader=new BufferedInputStream( new FileInputStream(filePath));
   	   int c=0; step=11; byte[] buffer = new byte[2048]; int len=0;
    	   while ((len = reader.read(buffer)) != -1) { output.write(buffer, 0, len); c+=len; }
    	   step=6009; try { output.flush(); } catch (Throwable w1) { engine.logError(5,"http upload flush a",w1); }
    	   // The closing boundary goes through writer only after output was flushed, so it lands
    	   // after the file bytes.
    	   writer.append(tail).flush();
    	   step=6010; try { writer.flush(); } catch (Throwable w1) { engine.logError(5,"http upload flush b",w1); } try { output.flush(); } catch (Throwable w1) { engine.logError(5,"http upload flush c",w1); }
    	   // Reading the response code completes the request. On a non-HTTP connection the cast
    	   // fails and is only logged, so rc stays 200; on HTTP the failure is rethrown.
    	   try { rc=( (HttpURLConnection)connection).getResponseCode(); engine.log(5,"EVENT, http response: "+PhoneEngine.intToString(rc)); } catch (Throwable pf1) { engine.logError(4,"http upload cannot obtain response code",pf1); if (connection instanceof HttpURLConnection) { throw pf1; } }
    	   step=6011;
    	   // rc keeps its initial 200 when the connection is not HTTP, so success then depends only
    	   // on c; an HTTP response that cannot be read is an upload error.
    	   if (rc>=400 && rc<700) {
        		// Codes 400 to 699 count as failure: a code 4 notification is sent, uploaded stays
        		// false and pendingList is left as is.
        		engine.sendNotification("VREC,-1,4,3,"+uploadUrl+",server response code "+PhoneEngine.intToString(rc)+",AUTO"); engine.log(engine.logLevel, "WARNING, http upload server response code is "+PhoneEngine.intToString(rc)+" with data uploaded "+PhoneEngine.intToString(c)+" bytes for http upload to: "+uploadUrl+" from file: "+filePath+" ("+fileName+")");
         } else { if (c>0) { uploaded=true; synchronized (engine) { if (engine.storedCount>0 && engine.pendingList.length()>0) { engine.pendingList=engine.pendingList.replace(queued,""); engine.quarivia.asynccfgsave=PhoneEngine.currentTimeMs(); } }
        		        engine.sendNotification("VREC,-1,3,3,"+uploadUrl+",uploaded "+PhoneEngine.intToString(c)+" bytes,AUTO"); engine.log(engine.logLevel, "EVENT, http upload finished successfully "+PhoneEngine.intToString(c)+" bytes for http upload to: "+uploadUrl+" from file: "+filePath+" ("+fileName+")");
                  } else {
        		        // An empty file sends no data and does not count as uploaded.
        		        engine.sendNotification("VREC,-1,4,3,"+uploadUrl+",no upload data,AUTO"); engine.log(engine.logLevel, "WARNING, http no data uploaded "+PhoneEngine.intToString(c)+" bytes for http upload to: "+uploadUrl+" from file: "+filePath+" ("+fileName+") to "+uploadUrl);
        		     }
         }
       } catch ( Throwable ex) { 
            // Catches any failure from URL building through the response, and puts its escaped
            // message into a code 4 notification.
            if (ex!=null) { engine.sendNotification("VREC,-1,4,3,"+engine.escapeField(url)+","+engine.escapeField("upload error "+ex.getMessage())+",AUTO"); } else { engine.sendNotification("VREC,-1,4,3,"+engine.escapeField(url)+",upload error,AUTO"); }
            // The step value in this log shows how far the upload got.
            engine.logError(2,"http upload error1 to "+uploadUrl+" ("+fileName+" "+PhoneEngine.intToString(step)+")",ex);
       }
       try {
	        // Streams close in the order reader, output, writer, and errors from writer's own
	        // close are ignored.
	        if (reader!=null) { reader.close();} 
   	    if (output!=null) { output.close(); }
   	    if (writer!=null) { try { writer.close(); } catch (Throwable q2) { } }
       } catch (Throwable x1) { engine.logError(5,"http upload close err "+fileName,x1); }
     } catch (Throwable ex) {
       // Reached by failures outside the upload block, such as in registerThread or
       // Helper.initThread.
       if (ex!=null) { engine.sendNotification("VREC,-1,4,3,"+engine.escapeField(url)+","+engine.escapeField("upload error x "+ex.getMessage())+",AUTO"); } else { engine.sendNotification("VREC,-1,4,3,"+engine.escapeField(url)+",upload error x,AUTO"); }
       engine.logError(2,"http upload error4 "+fileName,ex);
     }
     try {
    	 // With useDefaults and mode 2, the file and its .wav, .mp3, .ogg and .gsm variants are
    	 // deleted after a success. They are also deleted on any outcome when storedCount is below
    	 // 1, the case where no pendingList entry is kept. pendingUpload is cleared and the
    	 // pendingList step is skipped.
    	 if (useDefaults && mode==2 && (uploaded || engine.storedCount<1)) { engine.log(5,"EVENT, removing local file "+filePath); engine.deleteFile(filePath); engine.deleteFile(engine.withExtension(filePath,"wav")); engine.deleteFile(engine.withExtension(filePath,"mp3")); engine.deleteFile(engine.withExtension(filePath,"ogg")); engine.deleteFile(engine.withExtension(filePath,"gsm")); engine.pendingUpload=""; return; } 
    	    // A failed upload stays in pendingList as "name,path,": appended only when the entry the
    	    // constructor queued is not there.
    	    if (!uploaded && engine.storedCount>0) { engine.log(5,"EVENT, not removing local file h "+filePath); synchronized (engine) { if (engine.pendingList.indexOf(queued)<0) { engine.pendingList=engine.pendingList+queued; } } engine.quarivia.asynccfgsave=PhoneEngine.currentTimeMs(); }
   	    else {  engine.log(5,"EVENT, not removing local file i "+filePath); }
     } catch (Throwable x1) { engine.logError(2,"http upload error5 "+fileName,x1); }
   } catch (Throwable t) { PhoneEngine.logFatal("FATALCATCH: hv564ddsdhhh"); }
  }

  
  
}
