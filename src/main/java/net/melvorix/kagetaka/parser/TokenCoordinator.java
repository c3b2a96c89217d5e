/*
 * Wraps a parser so that callers pulling tokens one at a time through next get a repaired
 * sequence: omitted start and end tokens are inserted, misplaced tokens are dropped, and each
 * insertion or drop is reported as a warning. The inner Abbreviation filter keeps the chain of
 * open elements in bottomToken and pulls raw tokens through readNextToken. It hands each token to
 * a fixer for its kind. A fixer returns the token to emit now and pushes any further tokens into
 * fixedTokenQueue, which next drains before reading again. Parser failures are reported and then
 * treated as end of input.
 */
package net.melvorix.kagetaka.parser;

import java.io.IOException;
import java.util.Stack;

import net.prinerex.util.Queue;
import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.token.EndToken;
import net.melvorix.kagetaka.token.MiscToken;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.TextToken;
import net.melvorix.kagetaka.token.Token;
import net.melvorix.kagetaka.token.TokenManager;
import net.melvorix.kagetaka.token.TokenTypes;

/**
 * <p>構文木をコントロールするためのゲートウェイとなるクラスです。
 * </p><p>
 * トークン取得の要求を出すとトークンを順に提供するというインターフェイス(next)
 * を提供します。
 * </p>
 */
public class TokenCoordinator {
    /**
     * Passed to the reporter together with any thrown exception.
     */
    private Request	request = null;
    private Content	content = null;
    /**
     * While this is null, reportMessage drops every warning and error without output.
     */
    private Reporter	reporter = null;
    /**
     * Holds the Abbreviation filter rather than the parser given to the constructor, so next
     * always returns repaired tokens.
     */
    private Parser	parser = null;

    public TokenCoordinator(Request request, Content content, Reporter reporter, Parser parser) {
        FilterParser p = null;
            // The supplied parser is wrapped, and the parameter is then rebound to the wrapper
            // before it is stored below.
            p = new Abbreviation();
            p.setParser(content, reporter, parser);
        parser = p;

        this.request  = request;
        this.content  = content;
        this.reporter = reporter;
        this.parser = parser;
    }

    /**
     * 次のトークンを返します。
     */
    public synchronized Token next() {
        // Synchronized because the filter's queues and open-element chain are changed on every
        // call without their own locking.
        return nextToken(parser);
    }

    /**
     * Turns every exception from the parser into a level-10 report and a null result, so a failure
     * looks the same as end of input to the caller.
     */
    private Token nextToken(Parser parser) {
        try {
            return parser.next();
        } catch (IOException e) {
            reportMessage(10, "tc.error.ioerror", new String[] { e.toString() }, null, e);
        } catch (ParseException e) {
            reportMessage(10, "tc.error.parseerror", new String[] { e.toString() }, null, e);
        } catch (Exception e) {
            reportMessage(10, "tc.error.unknownerror", new String[] { e.toString() }, null, e);
            // Only the unexpected-exception case also prints the stack trace.
            e.printStackTrace();
        }

        return null;
    }

    private void reportMessage(int level, String key, String[] args, Token token, Throwable t) {
        if (reporter == null) return;

        reporter.report(201, level, 0, content,
                        (token == null ? 0 : token.getLineNumber()),
                        (token == null ? 0 : token.getColumnNumber()),
                        "Coordinator", Resource.getMessage(key, args));
        // A throwable is reported separately, together with the request.
        if (t != null) reporter.report(t, request);
    }

    //====================================================================================

    private final class Abbreviation extends FilterParser {
        /**
         * Repaired tokens waiting to be emitted in order; next takes from here before reading
         * anything new.
         */
        private Queue fixedTokenQueue   = new Queue();
        /**
         * Holds a raw token that was read before a root existed, so readNextToken returns it ahead
         * of the parser.
         */
        private Queue unfixedTokenQueue = new Queue();
        /**
         * Set once the end token that closes the root has been returned; every later call then
         * yields null.
         */
        private boolean alreadyEnd = false;

        /**
         * Innermost open start token, whose parent chain is the stack of open elements; it stays
         * null until the first root is emitted.
         */
        private StartToken bottomToken = null;
        /**
         * Start tokens that fixedStartToken will synthesize, pushed innermost first so that
         * popping gives the outermost first.
         */
        private Stack createToken = new Stack();

        public String getParserName() {
            return "AbbreviationCoordinator";
        }

        public String getParserDescription() {
            return "省略されたトークンを補います";
        }

        public Token next() throws ParseException, IOException {
            if (alreadyEnd) return null;

            Token token = null;
            // Each pass either produces a token to emit and breaks, or drops or defers a token and
            // continues.
            while ((token = (Token) fixedTokenQueue.get()) == null) {
                // At end of input every open element is closed: for a chain root, A, B with B at
                // the bottom, level counts to 3, so complementEndToken returns B's end token and
                // queues the ones for A and the root.
                if ((token = readNextToken()) == null) {
                    if (bottomToken == null) return null;
                    int level = 0;
                    Token parentToken = bottomToken;
                    do {
                        ++level;
                    } while ((parentToken = parentToken.getParent()) != null);
                    token = complementEndToken(level, null);
                }

                switch (token.getType()) {
                // Types 3, 4 and 5 are dropped without a report.
                case 3:
                case 4:
                case 5:
                    continue;
                }

                // Before a root exists, text without characters is dropped and a type-1001 start
                // token becomes the root. Any other token is put back into unfixedTokenQueue, and
                // a synthesized type-1001 start token is emitted first as the root, with a
                // warning.
                if (bottomToken == null) {
                    if (token instanceof TextToken) {
                        TextToken textToken = (TextToken) token;
                        if (!textToken.hasCharacters()) continue;
                    }

                    if (token.getType() == 1001) {
                        bottomToken = (StartToken) token;
                        return token;
                    }

                    unfixedTokenQueue.put(token);

                    bottomToken = TokenManager.createStartToken(content, 0, 0, reporter, 1001, true);
                    TokenCoordinator.this.reportMessage(7, "tc.warning.nohtml", new String[] { bottomToken.getName() }, bottomToken, null);
                    return bottomToken;
                }

                // A type-2045 token is discarded along with everything up to its matching 2046,
                // nested pairs included.
                if (token.getType() == 2045) {
                    skipToken(2045, 2046);
                    continue;
                }

                // Each fixer returns the token to emit now, or null when the token was dropped, in
                // which case the loop reads again.
                if (token instanceof TextToken) {
                    token = fixedTextToken((TextToken) token);
                } else if (token instanceof StartToken) {
                    token = fixedStartToken((StartToken) token);
                } else if (token instanceof EndToken) {
                    token = fixedEndToken((EndToken) token);
                } else if (token instanceof MiscToken) {
                    // Misc tokens are discarded silently.
                    continue;
                } else {
                    TokenCoordinator.this.reportMessage(7, "tc.warning.unknowntoken", new String[] { token.toString() }, token, null);
                    continue;
                }

                if (token != null) break;
            }

            // An end token closes bottomToken. Closing the root ends the stream, and that end
            // token is not included into any parent.
            if (token instanceof EndToken) {
                bottomToken = bottomToken.getParent();
                if (bottomToken == null) {
                    alreadyEnd = true;
                    return token;
                }
            }

            // The token, end tokens included, is recorded as a child of the element that is open
            // after the step above.
            bottomToken.includeToken(token);

            // Start tokens of a type that TokenTypes reports as empty never become the bottom, so
            // they are never waited on for an end token.
            if (token instanceof StartToken && !TokenTypes.isEmpty(token.getType())) {
                bottomToken = (StartToken) token;
            }

            return token;
        }

        private Token readNextToken() throws ParseException, IOException {
            // A deferred token is returned first; otherwise the read goes through nextToken, so
            // parser errors also yield null here.
            Token token = (Token) unfixedTokenQueue.get();
            if (token != null) return token;

            token = TokenCoordinator.this.nextToken(parser);
            if (token == null) return null;

            switch (token.getType()) {
            // End tokens of types 1002 and 3002 from the input are discarded; complementEndToken
            // inserts them without a warning when their element is closed.
            case 1002:
            case 3002:
                return readNextToken();
            }

            return token;
        }

        /**
         * Text is kept where bottomToken can hold text, and dropped when it has no characters.
         * Otherwise a start token of type 3191 (or 3303 under a type-3301 parent) is synthesized.
         * If the parent accepts it, that start token is emitted first with the text queued behind
         * it.
         */
        private Token fixedTextToken(TextToken currentToken) {
            StartToken token  = null;
            StartToken parentToken = bottomToken;

            if (TokenTypes.canHaveText(parentToken.getType())) {
                return currentToken;
            }

            if (!currentToken.hasCharacters()) {
                return null;
            }

            int completeType = 3191;
            int parentType = parentToken.getType();
            if (parentType == 3301) completeType = 3303;

            token = TokenManager.createStartToken(
                content, currentToken.getLineNumber(), currentToken.getColumnNumber(), reporter,
                completeType, true);
            if (token != null && parentToken.isContents(token)) {
                TokenCoordinator.this.reportMessage(7, "tc.warning.completestart", new String[] { token.getName() }, token, null);
                fixedTokenQueue.put(currentToken);
                return token;
            } else {
                TokenCoordinator.this.reportMessage(7, "tc.warning.invalidposition", new String[] { currentToken.getName() }, currentToken, null);
                return null;
            }
        }

        /**
         * Searches upward from bottomToken for the nearest open element that accepts the token,
         * with popLevel counting how many elements must be closed first.
         */
        private Token fixedStartToken(StartToken currentToken) {
            StartToken token = currentToken;
            StartToken parentToken = null;
            int popLevel = 0;
            StartToken createLi = null;

            // Repeats only when the search ran past the root and the token was replaced by its
            // default parent; the search then restarts at the bottom for that parent.
            for (;;) {
                parentToken = bottomToken;
                popLevel = -1;

                search:
                do {
                    ++popLevel;
                    if (parentToken.isContents(token)) break;

                    // Under a type-3115 or 3117 parent, a type-3123 start token is created once.
                    // If it accepts the token, it is pushed for insertion between the two.
                    if (parentToken.getType() == 3115 || parentToken.getType() == 3117) {
                        if (createLi == null) {
                            createLi = TokenManager.createStartToken(
                                content, currentToken.getLineNumber(), currentToken.getColumnNumber(), reporter,
                                3123, true);
                        }

                        if (createLi.isContents(token)) {
                            createToken.push(createLi);
                            break;
                        }
                    }

                    // Only the original token, not a substituted default parent, of type 3431 or
                    // 3433 may insert its default parent directly at the current level.
                    if (token == currentToken) {
                        switch (token.getType()) {
                        case 3431:
                        case 3433:
                            StartToken st = token.getDefaultParentToken();
                            if (parentToken.isContents(st)) {
                                createToken.push(st);
                                break search;
                            }
                        }
                    }

                    parentToken = parentToken.getParent();
                    // When no open element accepts the token, its default parent is pushed and
                    // searched for instead. A token without a default parent is dropped with a
                    // warning, and the pending insertions are cleared.
                    if (parentToken == null) {
                        token = token.getDefaultParentToken();
                        if (token != null) {
                            createToken.push(token);
                        }else {
                            TokenCoordinator.this.reportMessage(7, "tc.warning.invalidposition", new String[] { currentToken.getName() }, currentToken, null);
                            if (!createToken.empty()) {
                                createToken.removeAllElements();
                            }
                            return null;
                        }
                    }
                } while (parentToken != null);

                // 既定の親トークンを補った場合は、最下層から探し直す
                if (parentToken == null) continue;

                // The emission order is: end tokens for the closed elements, then synthesized
                // starts from outermost inward, then the original token. The first is returned and
                // the rest are queued. Example: bottom B inside A, token accepted by A, nothing
                // synthesized gives popLevel 1, so B's end token is returned and the token is
                // queued.
                Token topToken = null;
                if (popLevel > 0) {
                    topToken = complementEndToken(popLevel, currentToken);
                }

                if (!createToken.empty()) {
                    while (!createToken.empty()) {
                        token = (StartToken) createToken.pop();
                        TokenCoordinator.this.reportMessage(7, "tc.warning.completestart", new String[] { token.getName() }, token, null);

                        if (topToken == null) {
                            topToken = token;
                        } else {
                            fixedTokenQueue.put(token);
                        }
                    }

                    createToken.removeAllElements();
                }

                if (topToken == null) {
                    topToken = currentToken;
                } else {
                    fixedTokenQueue.put(currentToken);
                }

                return topToken;
            }
        }

        /**
         * Walks up from bottomToken to the open element this end token closes. On a match, the
         * elements inside it are closed first: the first generated end token is returned, and the
         * rest are queued, followed by this token.
         */
        private Token fixedEndToken(EndToken currentToken) {
            StartToken parentToken = bottomToken;
            int type = currentToken.getType();
            int popLevel = 0;

            while (parentToken.getEndTokenType() != type) {
                // Matching stops at a ruby, table or form container when the end token belongs to
                // that container's items, so such an end token cannot close elements outside its
                // container.
                if (isTopContainer(parentToken.getType(), type)) {
                    TokenCoordinator.this.reportMessage(7, "tc.warning.nostart", new String[] { currentToken.getName() }, currentToken, null);
                    return null;
                }
                parentToken = parentToken.getParent();
                // The end token matches no open element, so it is dropped with a warning.
                if (parentToken == null) {
                    TokenCoordinator.this.reportMessage(7, "tc.warning.nostart", new String[] { currentToken.getName() }, currentToken, null);
                    return null;
                }
                ++popLevel;
            }

            if (popLevel > 0) {
                Token topToken = complementEndToken(popLevel, currentToken);
                fixedTokenQueue.put(currentToken);
                return topToken;
            } else {
                return currentToken;
            }
        }

        /**
         * Builds level end tokens from bottomToken outward without moving bottomToken; next moves
         * bottomToken up once per end token as each is emitted. The first is returned, the rest
         * are queued in order, and the loop stops early past the root.
         */
        private Token complementEndToken(int level, Token currentToken) {
            Token topToken = null;
            StartToken parentToken = bottomToken;
            EndToken endToken = null;

            while (level-- > 0) {
                // currentToken, which is null at end of input, is passed on to getEndToken.
                endToken = parentToken.getEndToken(currentToken);
                switch (endToken.getType()) {
                // 警告を出さずに補うトークン
                case 1002:
                case 3002:
                    break;
                default:
                    TokenCoordinator.this.reportMessage(7, "tc.warning.completeend", new String[] { endToken.getName() }, endToken, null);
                    break;
                }

                if (topToken == null) {
                    topToken = endToken;
                } else {
                    fixedTokenQueue.put(endToken);
                }

                parentToken = parentToken.getParent();
                if (parentToken == null) break;
            }

            return topToken;
        }

        /**
         * Both arguments are token types, not tokens.
         */
        private boolean isTopContainer(int parentToken, int token) {
            return (parentToken == 3301 && TokenTypes.isRubyItem(token)) ||
                   (parentToken == 3401 && TokenTypes.isTableItem(token)) ||
                   (parentToken == 3501 && TokenTypes.isFormItem(token));
        }

        /**
         * Discards tokens until the end type that balances the start already read, counting nested
         * starts: for 2045, 2045, 2046, 2046 the depth goes 1, 2, 1, 0. Queued tokens are consumed
         * first, and end of input also stops the skip.
         */
        private void skipToken(int start, int end) throws ParseException, IOException {
            int level = 1;
            Token token;

            while ((token = (Token) fixedTokenQueue.get()) != null || (token = readNextToken()) != null) {
                int type = token.getType();
                if (type == start) {
                    ++level;
                } else if (type == end) {
                    --level;
                    if (level == 0) break;
                }
            }
        }
    }
}
