/*
 * Resolves a Windows shortcut file to its target. resolve picks a parser by extension,
 * case-insensitively; any other name yields null. resolveLnk walks the binary shell-link header
 * and its location-info block to a local path, or to a network name plus a path suffix. resolveUrl
 * returns the first url= value of an internet-shortcut text file. Both parsers open their own
 * stream, close it in a finally block, and return null on a mismatch, missing data or an
 * IOException.
 */
package net.melvorix.kagetaka.util.windows;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.io.BinaryInputStream;

public final class Shortcut {

  /**
   * Serves as the buffered stream size and as the length of the header scratch array, so it must
   * stay at least LNK_HEADER_SIZE (0x4c) for the header to fit.
   */
  private static final int BUFFER_SIZE = 512;

  private static final byte[] LNK_SIGNATURE = new byte[]{ 0x4c, 0x00, 0x00, 0x00 };
  private static final int LNK_HEADER_SIZE = 0x4c;
  private static final int LNK_WORD_SIZE = 2;
  private static final int LNK_DWORD_SIZE = 4;
  private static final int LNK_HEADER_FLAG = 0x14;
  // note that partial implementation...
  private static final int LNK_HEADER_FLAG_IDLIST = 0x00000001;
  private static final int LNK_HEADER_FLAG_FILE = 0x00000002;
  private static final int LNK_HEADER_FLAG_DESC = 0x00000004;
  private static final int LNK_HEADER_FLAG_PATH = 0x00000008;
  private static final int LNK_HEADER_FLAG_WD = 0x00000010;
  private static final int LNK_LOCATION_FLAG_LOCAL = 0x00000001;
  private static final int LNK_LOCATION_FLAG_NETWORK = 0x00000002;

  private static final String URL_HEADER_LC = "[internetshortcut]";
  private static final String URL_KEY_LC = "url=";

  private Shortcut() {
    super();
  } 

  public static String resolve(String shortcutPathname) {
    if (shortcutPathname.toLowerCase().endsWith(".lnk")) {
      return Shortcut.resolveLnk(shortcutPathname);
    } else if (shortcutPathname.toLowerCase().endsWith(".url")) {
      return Shortcut.resolveUrl(shortcutPathname);
    }
    return null;
  }

  private static String resolveLnk(String shortcutPathname) {
    BinaryInputStream bis = null;
    try {
      bis = new BinaryInputStream(new BufferedInputStream(new FileInputStream(shortcutPathname), BUFFER_SIZE), BUFFER_SIZE);
      byte[] buffer = new byte[BUFFER_SIZE];
      int index = 0;
      // A single read may return fewer bytes than asked for, so the loop keeps filling from index
      // until all 0x4c header bytes are in; reaching end of file first gives null.
      while (index < LNK_HEADER_SIZE) { // read header
        int readSize = bis.read(buffer, index, LNK_HEADER_SIZE - index);
        if (readSize == -1) {
          return null;
        }
        index += readSize;
      }
      for (int i=0; i<LNK_SIGNATURE.length; i++) { // check signature
        if (buffer[i] != LNK_SIGNATURE[i]) {
          return null;
        }
      }
      // The link flags are the dword at byte 0x14 of the header; without the FILE bit no
      // location-info block follows, so there is nothing to resolve.
      long linkFlags = BinaryInputStream.byteToLong(buffer, LNK_HEADER_FLAG, LNK_DWORD_SIZE); // get flags
      if ((linkFlags & LNK_HEADER_FLAG_FILE) == 0) {
        return null;
      }
      if ((linkFlags & LNK_HEADER_FLAG_IDLIST) != 0) {
        // The ID list is prefixed by a 2-byte length that counts only the bytes after it, so
        // skipping that many leaves the stream at the location-info block.
        bis.skip(bis.readNumber(LNK_WORD_SIZE)); // skip idlist
      }
      // The offsets read below count from the start of this block, so its position is kept and
      // each jump is offset + fieldOffset - current position; the local bit is tested first, so a
      // block with both bits set gives its local path.
      long offset = bis.getOffset(); // file location info
      long locationInfoStructureSize = bis.readNumber(LNK_DWORD_SIZE);
      if (locationInfoStructureSize == 0) {
        return null; // LocationInfo missing
      }
      long reserved0 = bis.readNumber(LNK_DWORD_SIZE);
      long locationFlags = bis.readNumber(LNK_DWORD_SIZE);
      long volumeInfoOffset = bis.readNumber(LNK_DWORD_SIZE);
      long localPathnameOffset = bis.readNumber(LNK_DWORD_SIZE);
      long networkInfoOffset = bis.readNumber(LNK_DWORD_SIZE);
      long commonPathnameOffset = bis.readNumber(LNK_DWORD_SIZE);
      if ((locationFlags & LNK_LOCATION_FLAG_LOCAL) != 0) {
        // Example: block at 0x200 with localPathnameOffset 0x30; after the seven dwords (0x1c
        // bytes) the position is 0x21c, so 0x200 + 0x30 - 0x21c = 0x14 bytes are skipped.
        bis.skip(offset + localPathnameOffset - bis.getOffset()); // LocalPathname
        String localPathname = bis.readString(null);
        return localPathname;
      } else if ((locationFlags & LNK_LOCATION_FLAG_NETWORK) != 0) {
        bis.skip(offset + networkInfoOffset - bis.getOffset()); // NetworkInfo
        long pos = bis.getOffset();
        long networkInfoSize = bis.readNumber(LNK_DWORD_SIZE);
        long flags = bis.readNumber(LNK_DWORD_SIZE);
        long shareNameOffset = bis.readNumber(LNK_DWORD_SIZE);
        long driveNameOffset = bis.readNumber(LNK_DWORD_SIZE);
        // The network block's name offsets count from its own start (pos), not from the
        // location-info block; the drive name is used whenever its offset is non-zero.
        bis.skip(pos + (driveNameOffset != 0 ? driveNameOffset : shareNameOffset) - bis.getOffset()); // drive name if present, otherwise share name
        String sharename = bis.readString(null);
        bis.skip(offset + commonPathnameOffset - bis.getOffset());
        String commonPathname = bis.readString(null);
        // For drive "Z:" and suffix "docs\a.txt" the result is "Z:\docs\a.txt"; an empty suffix
        // still gets the backslash, giving "Z:\".
        if (commonPathname.length() == 0) {
          return new StringBuffer().append(sharename).append("\\").toString();
        } else {
          return new StringBuffer().append(sharename).append("\\").append(commonPathname).toString();
        }
      }
      Debug.out.println(new StringBuffer().
          append("### WARNING ### Shortcut.resolveLnk : unknown fileFlags : ").
          append(Long.toHexString(locationFlags)).toString());
    } catch (IOException e) {
      Debug.out.println(e);
    } finally {
      try {
        if (bis != null) {
          bis.close();
        }
      } catch (IOException e) {
      }
    }
    return null;
  }

  private static String resolveUrl(String shortcutPathname) {
    BufferedReader br = null;
    try {
      br = new BufferedReader(new InputStreamReader(new FileInputStream(shortcutPathname)));
      String line = br.readLine();
      if (line == null) {
        return null;
      }
      if (line.trim().toLowerCase().compareTo(URL_HEADER_LC) != 0) {
        return null;
      }
      // Every later line is scanned, not only those of the first section; the key must open the
      // line with no leading spaces, only the value is trimmed, and no match returns null.
      while ((line = br.readLine()) != null) {
        if (line.toLowerCase().startsWith(URL_KEY_LC)) {
          return line.substring(URL_KEY_LC.length()).trim();
        }
      }
    } catch (IOException e) {
      Debug.out.println(e);
    } finally {
      try {
        if (br != null) {
          br.close();
        }
      } catch (IOException e) {
      }
    }
    return null;
  }

}
