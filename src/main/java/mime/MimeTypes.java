package mime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import com.sun.activation.registries.LogSupport;
import com.sun.activation.registries.MimeTypeEntry;



public class MimeTypes {


private String filePath = null;
private Hashtable typesByExtension = new Hashtable();


public MimeTypes(String _filePath) throws IOException {
    filePath = _filePath;
    // read entries from the types file
    File file = new File(filePath);
        Reader fr = new FileReader(file);
try {
        BufferedReader r = new BufferedReader(fr);
    parseLines(r);    
} finally {
// A failure on close is dropped so it cannot replace an exception from parsing.
try { fr.close(); } catch(IOException e) {} // close quietly
}
}


/**
* Reads all lines, joining a line that ends with a backslash to the next one.
*/
private void parseLines(BufferedReader r) throws IOException {
String sc = null;
while(true) {
  String l = r.readLine();
  if(l == null) break;
  // check for line continuation
  if(sc != null) l = sc + l;
  int len = l.length();
  if(l.length() > 0) {
    len--; // move to last char in the string
    if(l.charAt(len) == '\\') {
      sc = l.substring(0, len);
      continue;
    }
  }           
  parseLine(l);
  sc = null; // reset
}
// A backslash on the last line still yields an entry for the text held so far.
if(sc != null) parseLine(sc);

}

/**
* Parses one line. Supports both the Standard format and Netscape format.
*/
private void parseLine(String sc) {

String line = sc.trim();
if(line.length() == 0) return;
if(line.charAt(0) == '#') return; // pure comment

// An '=' after the first character selects the name=value form.
if(line.indexOf('=') > 0) {
  // Netscape format
  MimeTokenizer tk = new MimeTokenizer(line);
  String mt = null; // can be any token
  String exts = null;
  String sm = "="; // separator, belongs to this format
  // parse the expected stuff
  while(tk.hasNext()) {
    String tok1 = tk.next();
    String tok3 = null; // can be any token
    // parse the rest, specific
    if(tk.hasNext() && tk.next().equals(sm) && tk.hasNext()) {
      tok3 = tk.next(); // can be any token
      // assign
    } else {
      tok3 = null;
    }
    // A broken pair drops the rest of the line, but entries already added from it stay.
    if(tok3 == null) {
      if(LogSupport.isLoggable()) LogSupport.log("Bad .mime.types entry: " + line);
      return;
    }
       
    if(tok1.equals("type")) {
      mt = tok3;
    } else if(tok1.equals("exts")) {
      exts = tok3;
      // parse extensions
      StringTokenizer exs = new StringTokenizer(exts, ",");
      while(exs.hasMoreTokens()) {
        String ex = exs.nextToken();
        // Uses the type seen so far on this line, so exts listed before type get a null type.
        MimeTypeEntry e = new MimeTypeEntry(mt, ex);
        // A later line for the same extension replaces the earlier entry.
        typesByExtension.put(ex, e);
        if(LogSupport.isLoggable()) LogSupport.log("Added: " + e.toString());
      }
    }

  }
  
} else {
  // Standard Unix format
  StringTokenizer tk1 = new StringTokenizer(line);
  String s1 = null;
  if(tk1.countTokens() == 0) return;
  s1 = tk1.nextToken();
  // parse the remaining
  while(tk1.hasMoreTokens()) {
    String s2 = tk1.nextToken();

    // The first token is the type and every further token an extension, so a type alone adds
    // nothing.
    MimeTypeEntry e = new MimeTypeEntry(s1, s2);
    typesByExtension.put(s2, e);
    if(LogSupport.isLoggable()) LogSupport.log("Added: " + e.toString());
  }
}
}

public void parseString(String s) {
try {
        BufferedReader r = new BufferedReader(new StringReader(s));
  parseLines(r);    
} catch(java.io.IOException e) {} // ignored
}


public String getMimeType(String ext) {
  MimeTypeEntry e = getEntry(ext);
  if(e != null) return e.getMIMEType();
  return null;
}
  
public MimeTypeEntry getEntry(String ext) {
  return (MimeTypeEntry)typesByExtension.get(ext);  
}


/**
 * The stream is decoded as ISO-8859-1 and left open for the caller.
 */
public MimeTypes(InputStream InputStream) throws IOException {
  // read entries from the types file
  BufferedReader r = new BufferedReader(new InputStreamReader(InputStream, "iso-8859-1"));
  parseLines(r);    
}

public MimeTypes() {
}

}
