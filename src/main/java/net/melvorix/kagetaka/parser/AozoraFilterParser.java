/*
 * Rewrites a MiscToken named R followed by a text token of the form base（reading）rest into a run
 * of start, text and end tokens, but only when TokenManager.canUseRuby() was true at construction;
 * otherwise every call passes straight through to the upstream parser. next() returns the first
 * generated token and parks the rest in tokenQueue, which is drained before anything new is read
 * upstream. countLine and countColumn advance the position through each inserted text, so each
 * generated token carries the position where its text begins.
 */
package net.melvorix.kagetaka.parser;

import java.io.IOException;

import net.prinerex.util.Queue;
import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.token.MiscToken;
import net.melvorix.kagetaka.token.TextToken;
import net.melvorix.kagetaka.token.Token;
import net.melvorix.kagetaka.token.TokenManager;

/**
 * この {@link net.melvorix.kagetaka.parser.FilterParser} は、
 * 青空文庫形式のルビをHTMLの<code>ruby</code>タグに変換します。<br>
 * <br>
 * 動作環境でRubyが利用できない場合は変換せず、
 * 前段のパーサのトークンをそのまま返します。
 * 
 */
public class AozoraFilterParser extends FilterParser {
    /** Rubyが利用可能ならtrue。 */
    private boolean use = TokenManager.canUseRuby();
    /** HTML要素の一時保管場所。 */
    private Queue tokenQueue = new Queue();

    public String getParserName() {
        return Resource.getMessage("aozorafilter.name", null);
    }

    public String getParserDescription() {
        return Resource.getMessage("aozorafilter.description", null);
    }

    /**
     * 前処理済みデータを返します。
     * 同期はしません。
     */
    public Token next() throws ParseException, IOException {
        if (!use) { return parser.next(); }
        
        Token token=null;
        // Tokens generated or held back by an earlier call come out before the upstream parser is
        // read again, so they keep their place in the stream.
        if ((token=(Token)tokenQueue.get())!=null) { return token;}
        
        token = parser.next();
        
        // ruby parse
        // ------------------------------------------------------------
        if (token instanceof MiscToken &&
                token.getName().compareTo("R")==0) {
            Token t2=null;
            t2 = parser.next();
            if (t2!=null && t2 instanceof TextToken) {
                String m = ((TextToken)t2).getText();
                int s=0,e=0;
                if ((s=m.indexOf('（'))!=-1 &&
                        (e=m.indexOf('）',s))!=-1) {
                    // OK! ruby補完
                    String tt=m.substring(0, s);
                    // For example, with 漢字（かんじ）です s is 2 and e is 6, giving base 漢字, reading かんじ
                    // and remainder です; only the first pair is split off, and any later
                    // parentheses stay inside the remainder.
                    String tr=m.substring(s+1, e);
                    m=m.substring(e+1);
                    int tl = t2.getLineNumber();
                    int tc = t2.getColumnNumber();
                    // token:ruby
                    token = TokenManager.createStartToken(content, tl, tc, reporter, 3301, true);
                    tokenQueue.put(TokenManager.createStartToken(content, tl, tc, reporter, 3303, true));
                    tokenQueue.put(new TextToken(content, tl, tc, reporter, tt));
                    // In the example, starting at column c, the column becomes c+4 after the base,
                    // c+6 after the opening parenthesis, c+12 after the reading and c+14 for the
                    // remainder, because each full-width character counts two.
                    tl = countLine(tt, tl);
                    tc = countColumn(tt, tc);
                    tokenQueue.put(TokenManager.createEndToken(content, tl, tc, reporter, 3304, true));
                    tokenQueue.put(TokenManager.createStartToken(content, tl, tc, reporter, 3305, true));
                    tokenQueue.put(new TextToken(content, tl, tc, reporter, "（"));
                    tl = countLine("（", tl);
                    tc = countColumn("（", tc);
                    tokenQueue.put(TokenManager.createEndToken(content, tl, tc, reporter, 3306, true));
                    tokenQueue.put(TokenManager.createStartToken(content, tl, tc, reporter, 3307, true));
                    tokenQueue.put(new TextToken(content, tl, tc, reporter, tr));
                    tl = countLine(tr, tl);
                    tc = countColumn(tr, tc);
                    tokenQueue.put(TokenManager.createEndToken(content, tl, tc, reporter, 3308, true));
                    tokenQueue.put(TokenManager.createStartToken(content, tl, tc, reporter, 3305, true));
                    tokenQueue.put(new TextToken(content, tl, tc, reporter, "）"));
                    tl = countLine("）", tl);
                    tc = countColumn("）", tc);
                    tokenQueue.put(TokenManager.createEndToken(content, tl, tc, reporter, 3306, true));
                    tokenQueue.put(TokenManager.createEndToken(content, tl, tc, reporter, 3302, true));
                    tokenQueue.put(new TextToken(content, tl, tc, reporter, m));
                    return token;
                }
            }
            
            // can't parse. keep the read token for the next call
            if (t2!=null) {
                // Any other token read after the marker, including a text without a complete
                // parenthesis pair, is kept for the next call so no upstream token is lost; the
                // marker itself is returned unchanged.
                tokenQueue.put(t2);
            }
        }
        
        // Also reached with null once the upstream parser has finished, which ends the stream for
        // the caller.
        return token;
    }
    
    private int countLine(String body, int count) {
        for (int i = 0; i < body.length(); i++) {
            if (body.charAt(i) == '\n') { // normalized \r\n,\r ->  \n
                count++;
            }
        }
        return count;
    }
        
    /**
     * A line feed restarts at 1; characters up to 0xFF and half-width kana (0xFF61 to 0xFF9F) add
     * 1, and any other character above 0xFF adds 2, so ｶﾅ from column 3 ends at 5 while カナ ends at
     * 7.
     */
    private int countColumn(String body, int count) {
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\n') { // normalized \r\n,\r ->  \n
              count = 1;
            } else if (c>0xFF) {
                if (0xFF61<=c && c<=0xFF9F) {
                   count = count + 1; /* half-width kana */
                } else {
                   count = count + 2; /* ordinary */
                }
            } else {
                count = count + 1; /* ascii */
            }
        }
        return count;
    }
}
