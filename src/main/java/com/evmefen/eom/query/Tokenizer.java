/*
 * Splits a query string into tokens one at a time. Each nextToken call skips whitespace and (--
 * --) comments, then leaves the token kind in currToken and its text, if any, in tokenValue for
 * the caller to read before the next call. A private flag carried between calls records whether
 * the previous token may be followed by an operator. It decides whether '*' means multiply or
 * star, and whether words such as and, or and between count as keywords or as plain names. Names
 * followed by '(' swallow the parenthesis and come back as function tokens.
 */
package com.evmefen.eom.query;

class Tokenizer
{
    static final int TOK_EOF   	           = 0x00;
    static final int TOK_NAME  	           = 0x01;
    static final int TOK_LPAR  	           = 0x02;
    static final int TOK_RPAR  	           = 0x03;
    static final int TOK_SLASH 	           = 0x04;
    static final int TOK_EQ    	           = 0x05;
    /**
     * TOK_LTE and TOK_GTE must stay one above TOK_LT and TOK_GT, because nextToken turns '<=' and
     * '>=' into them by incrementing.
     */
    static final int TOK_LT    	           = 0x06;
    static final int TOK_LTE   			   = 0x07;
    static final int TOK_GT				   = 0x08;
    static final int TOK_GTE			   = 0x09;
    static final int TOK_INC               = 0x0a;
    
    static final int TOK_LITERAL           = 0x0b;
    static final int TOK_MULTIPLY          = 0x0c;
    static final int TOK_STAR              = 0x0d;
    static final int TOK_AND               = 0x0e;
    static final int TOK_OR                = 0x0f;
    static final int TOK_NOT               = 0x10;
    static final int TOK_XPVALUES_FUNCTION = 0x11;
    static final int TOK_VARIABLE          = 0x12;
    static final int TOK_BETWEEN           = 0x13;
    
    static final int TOK_CURRENT_DATE_FUNCTION      = 0x14;
    static final int TOK_CURRENT_DATE_TIME_FUNCTION = 0x15;
    
    static final int TOK_PLUS              = 0x16;
    static final int TOK_MINUS             = 0x17;
    static final int TOK_NUM               = 0x18;
    static final int TOK_LCURLY_BRA        = 0x19;
    static final int TOK_RCURLY_BRA        = 0x1a;
    static final int TOK_SIM               = 0x1b;	// match like

    static final int TOK_FUNCTION_LPAR     = 0x1c;
    static final int TOK_MOD               = 0x1d;
    
    static final int TOK_FOR_TICKET_TYPE   = 0x1e;
    static final int TOK_MAX_TICKETS       = 0x1f;
    
    
    
    /**
     * Kind of the last token read; it is TOK_EOF before the first nextToken call.
     */
    int currToken=TOK_EOF;
    /**
     * Text of the last name, keyword, function, variable, literal or number; it stays null for
     * punctuation and comparison tokens.
     */
    String tokenValue=null;

    /**
     * True when the token just read is an operand or a closing bracket, so the next token may be a
     * binary operator. It is set false after '(', operators and keywords.
     */
    private boolean nextMayBeOperator=false;

    /**
     * Index where the current token begins, moved past any whitespace or comment skipped before
     * it.
     */
    private int tokenStart=0;
    private final String expr;
    private int currPos=0;
    private int exprLen;

    private static final String nameStartChars="_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String nameChars=".-0123456789";
    private static final String digits="0123456789";

    /**
     * A null string gets length zero, so nextToken reports TOK_EOF at once without reading expr.
     */
    Tokenizer(String s) {
        this.expr=s;
        if (s == null) {
            s = "";
        }
        this.exprLen=s.length();
    }

    /**
     * Reads one token starting at currPos. The flag is copied into currMayBeOperator first and
     * then defaulted to true, so any branch that does not reset it marks the token as an operand.
     */
    void nextToken() throws ParseException {
        this.tokenValue=null;
        this.tokenStart=currPos;
        boolean currMayBeOperator=this.nextMayBeOperator;
        this.nextMayBeOperator=true;
        for (;;) {
            if (currPos >= exprLen) {
                this.currToken=Tokenizer.TOK_EOF;
                break;
            }
            char c=expr.charAt(currPos++);
            switch (c) {
               case '\n':
               case ' ':
               case '\t':
               case '\r':
                   // Whitespace moves tokenStart along, so token text never includes it.
                   this.tokenStart=currPos;
                   continue;

               case '$':
                   // The value drops the leading '$': input $foo yields TOK_VARIABLE with value
                   // foo.
                   name();
                   if (currPos == tokenStart) {
                       throw new ParseException("bad char");
                   }
                   this.tokenValue=expr.substring(tokenStart+1,currPos);
                   this.currToken=Tokenizer.TOK_VARIABLE;
                   break;

               case '(':
                   // '(--' opens a comment that is skipped entirely, after which scanning resumes
                   // as if it were whitespace.
                   if (this.currPos<this.exprLen && this.expr.charAt(this.currPos) == '-' && 
                       (this.currPos+1)<this.exprLen && this.expr.charAt(this.currPos+1) == '-') 
                   {
                       // this is a comment
                       this.currPos+=2;
                       skipComment();
                       this.tokenStart=currPos;
                       continue;
                   }
                   // After '(' an operand is expected, so a following '*' becomes TOK_STAR.
                   this.nextMayBeOperator=false;
                   this.currToken=Tokenizer.TOK_LPAR;
                   break;

               // Closing brackets keep the default true flag, so a '*' after ')' is read as
               // multiplication.
               case ')':
                   this.currToken=Tokenizer.TOK_RPAR;
                   break;

                case '}':
                    this.currToken=Tokenizer.TOK_RCURLY_BRA;
                    break;

               case '=':
                   this.nextMayBeOperator=false;
                   this.currToken=Tokenizer.TOK_EQ;
                   break;

               case '<':
               case '>':
                   this.nextMayBeOperator=false;
                   this.currToken=(c == '<') ? Tokenizer.TOK_LT : Tokenizer.TOK_GT;
                   // An '=' that follows directly is consumed, giving '<=' or '>=' only when no
                   // space separates them.
                   if (this.currPos<this.exprLen && this.expr.charAt(this.currPos) == '=') {
                       this.currPos++;
                       this.currToken++; // TOK_LTE, TOK_GTE
                   }
                   break;
                
               case '"':
               case '\'':
                   // Finds the next matching quote, with no escape handling. For 'abc' the value
                   // is abc, and currPos moves past the closing quote.
                   this.currPos=expr.indexOf(c,currPos);
                   if (this.currPos < 0) {
                       // Before failing, the position is set just after the opening quote.
                       this.currPos=this.tokenStart+1;
                       throw new ParseException("missing quote");
                   }
                   this.tokenValue=expr.substring(this.tokenStart+1,this.currPos++);
                   this.currToken=Tokenizer.TOK_LITERAL;
                   break;

              case '%':
                   this.nextMayBeOperator=false;
                   this.currToken=Tokenizer.TOK_MOD;
                   break;
                   
               case '*':
                   // '*' is multiplication only after an operand, as in a*b. At the start, after
                   // '(' or after '=' it is TOK_STAR.
                   if (currMayBeOperator) {
                       this.nextMayBeOperator=false;
                       this.currToken=Tokenizer.TOK_MULTIPLY;
                   } else {
                       this.currToken=Tokenizer.TOK_STAR;
                   }
                   break;

              case '/':
                   this.nextMayBeOperator=false;
                   this.currToken=Tokenizer.TOK_SLASH;
                   break;

                case '-':
                    this.nextMayBeOperator=false;
                    this.currToken=Tokenizer.TOK_MINUS;
                    break;
                        
                case '+':
                    this.nextMayBeOperator=false;
                    this.currToken=Tokenizer.TOK_PLUS;
                    break;
                        
                case '{':
                    this.currToken=Tokenizer.TOK_LCURLY_BRA;
                    break;

               default:
                   switch (c) {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // Reads the integer digits. A following '.' is consumed even with no digit
                        // after it, so 12.5 gives 12.5, while 12.x gives 12. followed by a name
                        // token x.
                        numValue();
                        // match decimal part if any
                        if (this.currPos<this.exprLen && this.expr.charAt(this.currPos) == '.') {
                            this.currPos +=1;
                            if (this.currPos<this.exprLen && Tokenizer.digits.indexOf(this.expr.charAt(this.currPos)) >= 0) {
                                // The first fractional digit was already checked, so it is stepped
                                // over before numValue reads the rest.
                                this.currPos +=1;
                                numValue();
                            }
                        }
                        this.tokenValue=this.expr.substring(this.tokenStart,this.currPos);
                        this.currToken=Tokenizer.TOK_NUM;
                        break;
                    default:
                        // Steps back so name() sees the first character again and can check that
                        // it may start a name.
                        this.currPos--;
                        name();
                        if (currPos == tokenStart) {
                            throw new ParseException("bad char");
                        }
                        // Interning lets the keyword tests below compare with == against string
                        // literals, which Java interns.
                        this.tokenValue=expr.substring(this.tokenStart,this.currPos).intern();
                        // These words are keywords only where an operator may follow an operand.
                        // Elsewhere, for example at the start of the input, they are read as names
                        // or functions.
                        if (currMayBeOperator) {
                            if (this.tokenValue == "and") {
                                this.currToken=Tokenizer.TOK_AND;
                                this.nextMayBeOperator=false;
                                break;
                            }
                            if (this.tokenValue == "or") {
                                this.currToken=Tokenizer.TOK_OR;
                                this.nextMayBeOperator=false;
                                break;
                            }
                            if (this.tokenValue == "inc") {
                                this.currToken=Tokenizer.TOK_INC;
                                this.nextMayBeOperator=false;
                                break;
                            }
                            if (this.tokenValue == "between") {
                                this.currToken=Tokenizer.TOK_BETWEEN;
                                this.nextMayBeOperator=false;
                                break;
                            }
                            if (this.tokenValue == "sim") {
                                this.currToken=Tokenizer.TOK_SIM;
                                this.nextMayBeOperator=false;
                                break;
                            }
                            
                            // nuove keyword chiave del linguaggio
                            if (this.tokenValue == "forTicketType") {
                                this.currToken=Tokenizer.TOK_FOR_TICKET_TYPE;
                                this.nextMayBeOperator=false;
                                break;
                            }
                            if (this.tokenValue == "maxTickets") {
                                this.currToken=Tokenizer.TOK_MAX_TICKETS;
                                this.nextMayBeOperator=false;
                                break;
                            }
                        }
                        // not is a keyword in any position, and an operand is expected after it.
                        if (this.tokenValue == "not") {
                            this.nextMayBeOperator=false;
                            this.currToken=Tokenizer.TOK_NOT;
                            break;
                        }
                        // A name whose next non-space character is '(' consumes that parenthesis,
                        // so no separate TOK_LPAR follows. For example, count (x gives
                        // TOK_FUNCTION_LPAR with value count, then x.
                        if (nextIsLPar()) {
                            if (this.tokenValue == "xpvalues") {
                                this.currToken=Tokenizer.TOK_XPVALUES_FUNCTION;
                            } else if (this.tokenValue == "currentDate") {
                                this.currToken=Tokenizer.TOK_CURRENT_DATE_FUNCTION;
                            } else if (this.tokenValue == "currentDateTime") {
                                this.currToken=Tokenizer.TOK_CURRENT_DATE_TIME_FUNCTION;
                            } else {
                                this.currToken=Tokenizer.TOK_FUNCTION_LPAR;
                            }
                            this.nextMayBeOperator=false;
                        } else {
                            this.currToken=Tokenizer.TOK_NAME;
                        }
                   }
            }
            // Every token case reaches this break, which leaves the loop; only whitespace and
            // comments continue it.
            break;
        }
    }

    /**
     * Advances currPos over one name: a start character, then any name characters, which also
     * allow '.', '-' and digits, so a.b-1 is one name. Leaves currPos unchanged when the first
     * character cannot start a name.
     */
    private void name() {
        if (currPos < exprLen) {
            char c=expr.charAt(currPos);
            if (isNameStartChar(c)) {
                while (++currPos < exprLen) {
                    c=expr.charAt(currPos);
                    if (!isNameChar(c)) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Characters at or above 0x80 count as name characters in both tests, so non-ASCII names are
     * accepted.
     */
    private static final boolean isNameStartChar(char c) {
        return Tokenizer.nameStartChars.indexOf(c) >= 0 || c >= 0x80;
    }
    private static final boolean isNameChar(char c) {
        return Tokenizer.nameStartChars.indexOf(c) >= 0 || Tokenizer.nameChars.indexOf(c) >= 0 || c >= 0x80;
    }
    
    /**
     * Moves currPos to the first non-digit at or after it, or to the end of the input.
     */
    private void numValue() {
        int j;
        int len=this.exprLen;
        for (j=this.currPos;j<len;j++) {
            if (Tokenizer.digits.indexOf(this.expr.charAt(j)) < 0) {
                this.currPos=j;
                return;
            }
        }
        this.currPos=j;
    }
    
    /**
     * Looks past whitespace for '('. When it finds one, it moves currPos just beyond it; otherwise
     * currPos is left untouched.
     */
    private boolean nextIsLPar() {
        int j=this.currPos;
        int len=this.exprLen;
        for (int i=j;i<len;i++) {
            char c=this.expr.charAt(i);
            switch (c) {
                case ' ':
                case '\n':
                case '\t':
                case '\r':
                    continue;
                case '(':
                    this.currPos=i+1;
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }
    
    /**
     * Searches from currPos for the terminator '--)' and moves just past it. Without a terminator,
     * currPos is set two characters before the end, so those last two characters are tokenised
     * afterwards.
     */
    private void skipComment() {
        // we have already detected "(--" and skipped it
        for (int i=this.currPos;i<(this.exprLen-2);i++) {
            if (this.expr.charAt(i) == '-' && this.expr.charAt(i+1) == '-' && this.expr.charAt(i+2) == ')') {
                this.currPos=i+3;
                return;
            }
        }
        // no comment terminator "--)" found
        this.currPos=this.exprLen-2;
    }
}
