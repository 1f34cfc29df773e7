/*
 * Relays applet events over non-blocking TCP using one selector thread: clients connect and ask
 * for a token, and later events addressed to that token are framed and written back on the same
 * connection. A node started as master issues tokens itself; any other node forwards token
 * requests over its upstream link and routes the answers, and later events, down to the connection
 * that asked. Each connection is a Channel whose outgoing messages wait in a queue that any thread
 * may fill, while the Server thread's select loop hands every ready key to the ProcessSelection
 * object attached to it. The configuration fields must be set, by the argument constructor or by
 * start, before startServer builds the Server, because its constructor reads them to decide
 * whether to listen or connect out.
 */
package com.evmefen.eom.events;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractInterruptibleChannel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/* protocol

 <msglen><msgtype><datafield> [0..1]<datafield> [0..1]<datafield> [0..1]
 <int><byte><short+bytes><short+bytes><short+bytes>

      newtokenreq: 00000001|1
      newtokenres: msglen|2|short+token
      disconnect:  msglen|3|short+text
      event:       msglen|4|short+appletid|short+eventname|short+eventid

*/

public class EventsAppletServer {


    /**
     * Charset for every string on the wire; it encodes one byte per character, so a field's byte
     * length equals its character count.
     */
    private final static String ISO_8859_1 = "ISO-8859-1";
    /**
     * Message type codes, sent as the byte after the four-byte length; 5 is only logged on
     * receipt, and 6 makes the receiver treat the sender's connection as its upstream link.
     */
    private final static byte MSG_NEW_TOKEN_REQ = 1;
    private final static byte MSG_NEW_TOKEN_RES = 2;
    private final static byte MSG_DISCONNECT = 3;
    private final static byte MSG_EVENT = 4;
    private final static byte MSG_NEW_PROXY_FROM_BELOW = 5;
    private final static byte MSG_NEW_PROXY_FROM_ABOVE = 6;

    /**
     * The request carries the id the forwarding node uses to match the reply; the response echoes
     * that id and adds the new token.
     */
    private final static byte MSG_PROXY_NEW_TOKEN_REQ = 50;
    private final static byte MSG_PROXY_NEW_TOKEN_RES = 51;

    static final Logger log = Logger.getLogger( "eas" );
    private final static byte LL_ERROR = 1;
    private final static byte LL_DEBUG = 2;

    private final static byte LL = LL_DEBUG;


    private final static boolean LOG_ERROR = true;
    /**
     * Derived from LL at class load: 2 & 2 is nonzero, so debug logging is on; giving LL the value
     * 1 would make this false.
     */
    private final static boolean LOG_DEBUG = ( ( LL & LL_DEBUG ) != 0 );

    static byte ll = 0;

    /**
     * Next token value, seeded with the construction time in milliseconds and advanced only by
     * allocateNewToken under the instance lock.
     */
    long tokenCounter;

    /**
     * Port bound for incoming connections; 0 or less means no listening socket is opened.
     */
    int listenPort;

    /**
     * Address of the remote server a master connects out to; start sets serverPort to -1 when only
     * a port is given, which rules out both the first connect and any reconnect.
     */
    int serverPort;
    String serverName;

    /**
     * A master issues tokens locally; any other node needs an upstream channel to obtain them.
     */
    boolean isMaster = false;


    /**
     * Sends all log output to the console, each message prefixed by relative time in milliseconds,
     * level, thread and logger name, and lowers the root threshold to DEBUG; a failure is only
     * printed to standard error.
     */
    public static void initLog()
    {
        Logger rootLogger = Logger.getRootLogger();

        try
        {
            rootLogger.addAppender( new ConsoleAppender(
                new PatternLayout("%6r %5p [%t] %-7c - %m%n" ) ) );
            rootLogger.setLevel( Level.DEBUG );
        }
        catch( Exception ex )
        {
            System.err.println( "init log err" + ex );
        }
    }

    //
    // server private vars
    //
    boolean running = true;

    /**
     * Open connections other than the upstream link, each keyed by itself so the table works as a
     * set for broadcasting disconnects; being static, it is shared by every instance in the JVM.
     */
    final static Hashtable channels;
    /**
     * Maps a token to the Channel that events for it are written to: on a proxy the client or
     * lower node that asked, on the master the connection the request arrived on.
     */
    final static Hashtable tokenToChannel;

    static
    {
        channels = new Hashtable();
        tokenToChannel = new Hashtable();
    }

    /**
     * The link to the node above, set when a peer announces itself with MSG_NEW_PROXY_FROM_ABOVE
     * and cleared when that link fails; while null, token requests cannot be forwarded.
     */
    UpChannel upChannel;

    // the thread used to run the server
    Server server;

    //
    // ----------------------------------------------------------------------
    //



    class Channel
    {
        /**
         * Set by disconnect; once the queue drains, processOutputQueue closes the socket instead
         * of returning to read-only interest.
         */
        boolean disconnected;

        /**
         * Tokens issued through this connection, each stored as key and value.
         */
        Hashtable activeTokens;
        /**
         * Pending outgoing messages, each a ByteBuffer[] sent by one gathering write; set to null
         * when the key is cancelled or a write fails, after which new messages are dropped.
         */
        LinkedList outputQueue;

        SelectionKey key;

        Channel( SelectionKey key )
        {
            activeTokens = new Hashtable();
            outputQueue = new LinkedList();

            this.key = key;
        }

        /**
         * Queues a notice instead of closing at once, so the peer receives it before
         * processOutputQueue closes the socket.
         */
        void disconnect()
        {
            disconnected = true;
            queueMessage( encodeMessage( MSG_DISCONNECT, "disconnect" ) );
        }

        /**
         * Can be called from any thread, for example through queueEvent. Each buffer is rewound so
         * a message built by put calls, or one just read from another socket, is sent from its
         * first byte up to its limit.
         */
        void queueMessage( ByteBuffer[] buffers )
        {
            boolean wasEmpty;

            if ( outputQueue != null )
            {
                int j;

                for ( j = 0; j < buffers.length; j++ )
                {
                    buffers[ j ].position( 0 );
                }

                // add to queue
                synchronized( outputQueue )
                {
                    // Only the change from empty to non-empty needs to arm write interest; while
                    // anything is queued, processOutputQueue keeps OP_WRITE set until it drains.
                    wasEmpty = outputQueue.isEmpty();
                    outputQueue.add( buffers );
                }

                if ( LOG_DEBUG ) { log.debug( "outputQueue empty: " + wasEmpty ); }

                if ( wasEmpty )
                {
                    try
                    {
                        // A change of interest set does not affect a select already blocked in
                        // another thread, so wakeup makes the selector start a fresh select that
                        // includes OP_WRITE.
                        key.interestOps( SelectionKey.OP_READ | SelectionKey.OP_WRITE );

                        key.selector().wakeup();
                    }
                    catch( CancelledKeyException ckex )
                    {
                        // A cancelled key means the connection is gone; a null queue turns later
                        // queueMessage and processOutputQueue calls into no-ops.
                        outputQueue = null;
                    }
                }
            }
            else
            {
                if ( LOG_DEBUG ) { log.debug( "outputQueue null" ); }
            }
        }


        /**
         * Runs on the selector thread when the key is writable and sends at most one queued
         * message per call. The head is peeked, not removed, so after a partial write the next
         * writable event resumes where the buffers' positions stopped.
         */
        public void processOutputQueue( SelectionKey key )
        {
            if ( LOG_DEBUG ) { log.debug( "processOutputQueue" ); }

            ByteBuffer[] buffers;

            if ( outputQueue != null )
            {
                buffers = null;

                synchronized( outputQueue )
                {
                    try
                    {
                        if ( !outputQueue.isEmpty() )
                        {
                            buffers = (ByteBuffer[]) outputQueue.getFirst();
                        }
                    }
                    catch( NoSuchElementException nsex ) {}
                }

                if ( buffers != null )
                {
                    try
                    {
                        SocketChannel sc = (SocketChannel) key.channel();

                        sc.write( buffers );

                        // A gathering write fills the network in buffer order, so a full last
                        // buffer means every earlier one was sent; example: a 9-byte message with
                        // 5 bytes written leaves position 5 of limit 9, and the head stays queued.
                        if ( buffers[ buffers.length - 1 ].position() ==
                                 buffers[ buffers.length - 1 ].limit() )
                        {
                            synchronized( outputQueue )
                            {
                                try
                                {
                                    outputQueue.removeFirst();

                                    // Write interest is dropped once nothing is left, so the
                                    // selector does not keep reporting an always-writable socket;
                                    // a pending disconnect instead closes the channel here, after
                                    // its notice has gone out.
                                    if ( outputQueue.isEmpty() )
                                    {
                                        if ( LOG_DEBUG ) { log.debug( "processOutputQueue: empty after" ); }

                                        try
                                        {
                                            // no more elements
                                            if ( disconnected )
                                            {
                                                key.channel().close();

                                                outputQueue = null;
                                            }
                                            else
                                            {
                                                key.interestOps( SelectionKey.OP_READ );
                                            }
                                        }
                                        catch( CancelledKeyException ckex )
                                        {
                                            outputQueue = null;
                                        }
                                    }
                                }
                                catch( NoSuchElementException nsex ) {}
                            }
                        }
                        else
                        {
                            if ( LOG_DEBUG ) { log.debug( "processOutputQueue: partial write" ); }
                        }


                    }
                    catch( Exception ex )
                    {
                        if ( LOG_DEBUG ) { log.debug( "processOutputQueue: " + ex ); }
                        // Any failure while writing abandons the queue and every message still in
                        // it.
                        outputQueue = null;
                    }
                }
                else
                {
                    if ( LOG_DEBUG ) { log.debug( "processOutputQueue: empty before" ); }

                    // Selected for writing with nothing queued: fall back to read interest only.
                    try
                    {
                        key.interestOps( SelectionKey.OP_READ );
                    }
                    catch( CancelledKeyException ckex )
                    {
                        if ( LOG_DEBUG ) { log.debug( "processOutputQueue: cancelled key" ); }
                        outputQueue = null;
                    }
                }
            }
            else
            {
                if ( LOG_DEBUG ) { log.debug( "processOutputQueue:  null queue" ); }
            }
        }
    }

    /**
     * Remembers who waits for a token requested from the node above: the down channel to answer
     * and, when that channel is a lower node, the request id it sent, which has to be echoed back;
     * sourceToken is null for a direct client.
     */
    class TokenRequest
    {
        String sourceToken;
        Channel channel;

        TokenRequest( String sourceToken, Channel channel )
        {
            this.sourceToken = sourceToken;
            this.channel = channel;
        }
    }

    class UpChannel extends Channel
    {
        /**
         * Keyed by the request id this node sent upward, so the reply can be matched to its
         * waiting TokenRequest and removed.
         */
        Hashtable tokenRequests;

        UpChannel( SelectionKey key )
        {
            super( key );

            tokenRequests = new Hashtable();
        }

        /**
         * Takes the request id from the same counter as tokens and sends it up as
         * MSG_PROXY_NEW_TOKEN_REQ; the reply is matched in ProcessUpKey.
         */
        void forwardTokenRequest( Channel downChannel, String sourceToken )
        {
            String token = allocateNewToken();

            tokenRequests.put( token, new TokenRequest( sourceToken, downChannel ) );

            queueMessage( encodeMessage( MSG_PROXY_NEW_TOKEN_REQ, token ) );
        }
    }

    /**
     * Takes the next counter value under the instance lock and returns it as lowercase hex without
     * leading zeros; for example, a counter of 255 gives "ff".
     */
    String allocateNewToken()
    {
        long value;

        synchronized( this )
        {
            value = tokenCounter++;
        }

        return Long.toHexString( value );
    }


    /**
     * A null string throws inside the call and comes back as an empty array, so it is sent as a
     * zero-length field.
     */
    static byte[] getBytes( String s )
    {
        try
        {
            return s.getBytes( ISO_8859_1 );
        }
        catch( Exception ex )
        {
            return new byte[ 0 ];
        }
    }


    /**
     * Frame without data fields: a length of 1, counting only the type byte, followed by the type,
     * five bytes in all.
     */
    static ByteBuffer[] encodeMessage( byte msgid )
    {
        ByteBuffer[] buffers;

        try
        {
            buffers = new ByteBuffer[ 1 ];

            buffers[ 0 ] = ByteBuffer.allocate( 4 + 1 );
            buffers[ 0 ].putInt( 1 );
            buffers[ 0 ].put( msgid );
        }
        catch( Exception ex )
        {
            if ( LOG_ERROR ) { log.error( "encodeMessage: " + ex ); }

            buffers = new ByteBuffer[ 0 ];
        }

        return buffers;
    }


    /**
     * Frame with one length-prefixed field. Bytes past 32767 are cut so the count fits a positive
     * short. Example: "ab" gives totlen 1+2+2 = 5 and a 9-byte buffer holding int 5, the type
     * byte, short 2 and the two bytes.
     */
    static ByteBuffer[] encodeMessage( byte msgid, String msg )
    {
        ByteBuffer[] buffers;

        try
        {
            byte[] msgBytes = getBytes( msg );
            int len = msgBytes.length;

            if ( len > 0x7fff ) { len = 0x7fff; }

            buffers = new ByteBuffer[ 1 ];

            // The length counts the type byte and fields but not its own four bytes, hence
            // allocate( totlen + 4 ).
            int totlen = 1 + 2 + len;

            buffers[ 0 ] = ByteBuffer.allocate( totlen + 4 );
            buffers[ 0 ].putInt( totlen );
            buffers[ 0 ].put( msgid );
            buffers[ 0 ].putShort( (short) len );
            buffers[ 0 ].put( msgBytes, 0, len );
        }
        catch( Exception ex )
        {
            if ( LOG_ERROR ) { log.error( "encodeMessage1: " + ex ); }

            buffers = new ByteBuffer[ 0 ];
        }

        return buffers;
    }


    /**
     * Same layout with two fields, each cut to 32767 bytes; "a1" and "ff" give totlen 1+2+2+2+2 =
     * 9, the body size ProcessUpKey expects for a token response.
     */
    static ByteBuffer[] encodeMessage( byte msgid, String msg1, String msg2 )
    {
        ByteBuffer[] buffers;

        try
        {
            byte[] msg1Bytes = getBytes( msg1 );
            byte[] msg2Bytes = getBytes( msg2 );

            int len1 = msg1Bytes.length;

            if ( len1 > 0x7fff ) { len1 = 0x7fff; }

            int len2 = msg2Bytes.length;

            if ( len2 > 0x7fff ) { len2 = 0x7fff; }

            buffers = new ByteBuffer[ 1 ];

            int totlen = 1 + 2 + len1 + 2 + len2;

            buffers[ 0 ] = ByteBuffer.allocate( totlen + 4 );
            buffers[ 0 ].putInt( totlen );
            buffers[ 0 ].put( msgid );
            buffers[ 0 ].putShort( (short) len1 );
            buffers[ 0 ].put( msg1Bytes, 0, len1 );

            buffers[ 0 ].putShort( (short) len2 );
            buffers[ 0 ].put( msg2Bytes, 0, len2 );

        }
        catch( Exception ex )
        {
            if ( LOG_ERROR ) { log.error( "encodeMessage2: " + ex ); }

            buffers = new ByteBuffer[ 0 ];
        }

        return buffers;
    }


    /**
     * Three fields, used for events: applet id, event name and event id text; with each cut to
     * 32767 bytes, totlen is at most 1 + 3 * 32769 = 98308, the bound readMessage accepts.
     */
    static ByteBuffer[] encodeMessage( byte msgid, String msg1, String msg2, String msg3 )
    {
        ByteBuffer[] buffers;

        try
        {
            byte[] msg1Bytes = getBytes( msg1 );
            byte[] msg2Bytes = getBytes( msg2 );
            byte[] msg3Bytes = getBytes( msg3 );

            int len1 = msg1Bytes.length;

            if ( len1 > 0x7fff ) { len1 = 0x7fff; }

            int len2 = msg2Bytes.length;

            if ( len2 > 0x7fff ) { len2 = 0x7fff; }

            int len3 = msg3Bytes.length;

            if ( len3 > 0x7fff ) { len3 = 0x7fff; }

            buffers = new ByteBuffer[ 1 ];

            int totlen = 1 + 2 + len1 + 2 + len2 + 2 + len3;

            buffers[ 0 ] = ByteBuffer.allocate( totlen + 4 );
            buffers[ 0 ].putInt( totlen );
            buffers[ 0 ].put( msgid );

            buffers[ 0 ].putShort( (short) len1 );
            buffers[ 0 ].put( msg1Bytes, 0, len1 );

            buffers[ 0 ].putShort( (short) len2 );
            buffers[ 0 ].put( msg2Bytes, 0, len2 );

            buffers[ 0 ].putShort( (short) len3 );
            buffers[ 0 ].put( msg3Bytes, 0, len3 );

        }
        catch( Exception ex )
        {
            if ( LOG_ERROR ) { log.error( "encodeMessage3: " + ex ); }

            buffers = new ByteBuffer[ 0 ];
        }

        return buffers;
    }

    /**
    return code
          0  incomplete
         -1  disconnected
          1  ok
    **/
    static int readMessage( SocketChannel sc, ByteBuffer[] buffers )
        throws Exception
    {
        // Reads one frame over as many calls as needed, keeping progress in buffers: slot 0 holds
        // the 4-byte length, slot 1 the body once its size is known. The caller passes the same
        // array until 1 comes back, then starts a fresh one. One call can both finish the header
        // and begin the body.
        int msglen;

        if ( buffers[ 0 ] == null )
        {
            buffers[ 0 ] = ByteBuffer.allocate( 4 );
        }

        // Until the header is complete, only slot 0 is read, so no body bytes are consumed before
        // the body size is known.
        if ( buffers[ 0 ].position() < buffers[ 0 ].limit() )
        {
            if ( sc.read( buffers, 0, 1 ) == -1 )
            {
                return -1;
            }
        }

        if ( ( buffers[ 1 ] == null ) && ( buffers[ 0 ].position() == buffers[ 0 ].limit() ) )
        {
            // ByteBuffer is big-endian by default, matching the putInt used in encodeMessage.
            msglen = buffers[ 0 ].getInt( 0 );

            // largest message the protocol defines: msgtype + three datafields
            if ( msglen > 1 + 3 * ( 2 + 0x7fff ) )
            {
                // A length above 98308 is handled like a closed connection, so a bad length never
                // allocates a huge buffer.
                return -1;
            }

            // A zero length gives an empty body, which counts as complete at once and returns 1
            // with nothing to parse.
            if ( msglen >= 0 )
            {
                buffers[ 1 ] = ByteBuffer.allocate( msglen );
            }
        }

        if ( buffers[ 1 ] != null )
        {
            if ( buffers[ 1 ].position() < buffers[ 1 ].limit() )
            {
                if ( sc.read( buffers, 1, 1 ) == -1 )
                {
                    return -1;
                }
            }
        }

        if ( (buffers[ 1 ] != null) && (buffers[ 1 ].position() == buffers[ 1 ].limit()) )
        {
            return 1;
        }

        return 0;
    }


    /**
     * Errors raised while closing are swallowed.
     */
    static void close( SocketChannel sc )
    {
        try
        {
            sc.close();
        }
        catch( Exception ex ) {}
    }


    /**
     * Each selection key carries one of these as its attachment, and Server.run calls process for
     * every key the selector reports ready; attaching a different implementation changes how a
     * connection is handled from the next event on.
     */
    interface ProcessSelection
    {
        /**
        implemented by the key attachments:
        ProcessAccept
        ProcessUpConnect
        ProcessUpKey
        ProcessDownKey
        **/

        public void process( SelectionKey key );
    }


    /**
       accept down connection
    */
    class ProcessAccept implements ProcessSelection
    {
        /**
         * Accepts a pending connection, registers it for reads with a fresh Channel handled by
         * ProcessDownKey, and adds it to channels so broadcast disconnects reach it; errors are
         * logged and the accept key stays registered.
         */
        public void process( SelectionKey key )
        {
            Channel c;

            if ( LOG_DEBUG ) { log.debug( "process accept" ); }

            try
            {
                ServerSocketChannel ssc = (ServerSocketChannel) key.channel();

                SocketChannel sc = ssc.accept();

                // Non-blocking mode is required before register; registering a blocking channel
                // with a selector throws.
                sc.configureBlocking( false );

                SelectionKey nkey = sc.register( key.selector(), SelectionKey.OP_READ );

                nkey.attach( new ProcessDownKey( c = new Channel( nkey ) ) );

                channels.put( c, c );
            }
            catch( Exception ex )
            {
                if ( LOG_ERROR ) { log.error( ex ); }
            }
        }
    }


    /**
       process connect to proxy server
    */
    class ProcessUpConnect implements ProcessSelection
    {
        /**
         * Created with this connection's key and reused unchanged once the connection completes.
         */
        Channel channel;

        ProcessUpConnect( Channel channel )
        {
            this.channel = channel;
        }

        /**
         * Completes an outgoing connection: on success the key moves from connect to read
         * interest, is handled from then on by the down handler, and the first message queued
         * tells the remote server to take this link as its upstream channel. A failure closes the
         * socket and schedules a retry 5000 ms later.
         */
        public void process( SelectionKey key )
        {
            if ( LOG_DEBUG ) { log.debug( "ProcessUpConnect" ); }

            SocketChannel sc = (SocketChannel) key.channel();

            try
            {
                // When finishConnect returns false the connection is still in progress and the key
                // stays on OP_CONNECT for another attempt.
                if ( sc.isConnectionPending() )
                {
                    if ( sc.finishConnect() )
                    {
                        // connection accepted
                        key.interestOps( SelectionKey.OP_READ );

                        key.attach( new ProcessDownKey( channel ) );

                        channel.queueMessage( encodeMessage( MSG_NEW_PROXY_FROM_ABOVE ) );
                    }
                }
            }
            catch( Exception ex )
            {
                if ( LOG_ERROR ) { log.error( "ProcessUpConnect: " + ex ); }
                close( sc );
                channels.remove( channel );

                try
                {
                    // server is the Server running this handler; the retry itself is made by
                    // reconnectWhenDue on the selector thread.
                    server.reconnectTime = System.currentTimeMillis() + 5000;
                }
                catch( Exception exx )
                {
                    if ( LOG_ERROR ) { log.error( exx ); }
                }
            }
        }
    }


    /**
       process key from proxy ( up ward )
    */
    class ProcessUpKey implements ProcessSelection
    {
        /**
         * Frame-in-progress state for readMessage, kept across calls and replaced after each whole
         * message.
         */
        ByteBuffer[] buffers;

        ProcessUpKey()
        {
            buffers = new ByteBuffer[ 2 ];
        }

        /**
         * Handles the link to the node above: flushes upChannel's queue when writable, and for
         * each whole message either completes a forwarded token request, passes an event down to
         * the connection owning its token, or disconnects all other connections on MSG_DISCONNECT.
         * The null checks matter because upChannel is cleared when this link fails.
         */
        public void process( SelectionKey key )
        {
            byte[] buf;
            int code;

            if ( LOG_DEBUG ) { log.debug( "ProcessUpKey" ); }

            SocketChannel sc = (SocketChannel) key.channel();

            try
            {
                if ( key.isWritable() )
                {
                    if ( upChannel != null )
                    {
                        upChannel.processOutputQueue( key );
                    }
                }

                if ( key.isReadable() )
                {
                    if ( upChannel != null )
                    {
                        int len1;
                        int len2;

                        code = readMessage( sc, buffers );

                        if ( code > 0 )
                        {
                            buf = buffers[ 1 ].array();

                            String token1;
                            String token2;

                            // Token response body: type byte, short len1, token1 (this node's
                            // request id), short len2, token2 (the new token). getShort is signed,
                            // so both lengths must be positive and the sizes must add up exactly,
                            // e.g. a 3+2+2+2 = 9 byte body for "a1" and "ff".
                            if ( (buf != null) && (buf.length > 3) &&
                                 (buf[ 0 ] == MSG_PROXY_NEW_TOKEN_RES) &&
                                 ( (len1 = buffers[ 1 ].getShort( 1 )) > 0 ) &&
                                 (buf.length > 3 + len1 + 2) &&
                                 ( (len2 = buffers[ 1 ].getShort( 3 + len1 )) > 0 ) &&
                                 (buf.length == 3 + len1 + 2 + len2) )
                            {
                                token1 = new String( buf, 3, len1, ISO_8859_1 );
                                token2 = new String( buf, 3 + len1 + 2, len2, ISO_8859_1 );

                                // Removing the entry means a second reply with the same id finds
                                // nothing and is ignored.
                                TokenRequest tr = (TokenRequest) upChannel.tokenRequests.remove( token1 );

                                if ( tr != null )
                                {
                                    // The token is recorded on this node as well, so events for it
                                    // arriving from above can be routed down.
                                    tr.channel.activeTokens.put( token2, token2 );
                                    tokenToChannel.put( token2, tr.channel );

                                    // A lower node gets its own request id back with the token; a
                                    // direct client gets only the token.
                                    if ( tr.sourceToken != null )
                                    {
                                        tr.channel.queueMessage( encodeMessage(
                                                                     MSG_PROXY_NEW_TOKEN_RES,
                                                                     tr.sourceToken, token2 ) );
                                    }
                                    else
                                    {
                                        tr.channel.queueMessage( encodeMessage(
                                                                     MSG_NEW_TOKEN_RES, token2 ) );
                                    }
                                }
                            }
                            else if ( (buf != null) && (buf.length > 3) &&
                                      (buf[ 0 ] == MSG_EVENT) &&
                                      ( (len1 = buffers[ 1 ].getShort( 1 )) > 0 ) &&
                                      (buf.length >= 3 + len1) )
                            {
                                // Only the first field, the applet id, is decoded; the rest of the
                                // frame is forwarded untouched.
                                token1 = new String( buf, 3, len1, ISO_8859_1 );

                                Channel c;

                                if ( (c = (Channel) tokenToChannel.get( token1 )) != null )
                                {
                                    // The read buffers themselves are queued; queueMessage rewinds
                                    // both, so header and body go out byte for byte, and the array
                                    // is replaced just below so this handler never reads into them
                                    // again.
                                    c.queueMessage( buffers );
                                }
                            }
                            else if ( (buf != null) && (buf.length > 1) &&
                                      (buf[ 0 ] == MSG_DISCONNECT) )
                            {
                                // Each open connection receives a disconnect notice and closes
                                // after it is written; clearing the table means none of them takes
                                // part in later broadcasts.
                                Enumeration e = channels.elements();

                                while ( e.hasMoreElements() )
                                {
                                    ( (Channel) e.nextElement() ).disconnect();
                                }

                                channels.clear();
                            }

                            // clean buffers
                            buffers = new ByteBuffer[ 2 ];
                        }
                        else if ( code == -1 )
                        {
                            // With the link gone, plain token requests from clients are answered
                            // with a disconnect in ProcessDownKey.
                            upChannel = null;
                            close( sc );

                            if ( LOG_DEBUG ) { log.debug( "up channel closed" ); }
                        }
                    }
                }
            }
            catch( Exception ex )
            {
                if ( LOG_ERROR ) { log.error( "ProcessUpKey: " + ex ); }

                upChannel = null;

                close( sc );
            }
        }
    }


    /**
       process key from client ( down ward )
    */
    class ProcessDownKey implements ProcessSelection
    {
        /**
         * Frame-in-progress state for readMessage, replaced after each whole message.
         */
        ByteBuffer[] buffers;

        Channel channel;

        ProcessDownKey( Channel channel )
        {
            buffers = new ByteBuffer[ 2 ];

            this.channel = channel;
        }

        /**
         * Handles a client or lower node, and on a master also the link opened by
         * connectToProxyServer. Writable keys flush the channel queue; each whole message is
         * dispatched on its type byte: token requests are answered or forwarded, and
         * MSG_NEW_PROXY_FROM_ABOVE turns this connection into the upstream link. End of stream or
         * an error closes the connection.
         */
        public void process( SelectionKey key )
        {
            byte[] buf;
            int code;

            if ( LOG_DEBUG ) { log.debug( "ProcessDownKey" ); }

            SocketChannel sc = (SocketChannel) key.channel();

            try
            {
                if ( key.isWritable() )
                {
                    if ( channel != null )
                    {
                        channel.processOutputQueue( key );
                    }
                }

                if ( key.isReadable() )
                {

                    code = readMessage( sc, buffers );

                    if ( code > 0 )
                    {
                        buf = buffers[ 1 ].array();

                        String token1;
                        int len1;

                        if ( (buf != null) && (buf.length > 0) &&
                             (buf[ 0 ] == MSG_NEW_TOKEN_REQ) )
                        {
                            if ( LOG_DEBUG ) { log.debug( "process message: new token req" ); }

                            // The master issues the token itself and records that events for it go
                            // to this connection.
                            if ( isMaster )
                            {
                                token1 = allocateNewToken();

                                if ( LOG_DEBUG ) { log.debug( "process message: new token: " + token1 ); }

                                channel.activeTokens.put( token1, token1 );
                                tokenToChannel.put( token1, channel );

                                channel.queueMessage( encodeMessage( MSG_NEW_TOKEN_RES, token1 ) );
                            }
                            else if ( upChannel != null )
                            {
                                // A null source marks a direct client, so the eventual reply is a
                                // plain MSG_NEW_TOKEN_RES.
                                upChannel.forwardTokenRequest( channel, null );

                            }
                            else
                            {
                                // disconnect
                                channel.disconnect();
                                // With no master role and no link above, no token can be issued:
                                // the client is sent a disconnect and dropped from channels, and
                                // its socket closes once that notice is written.
                                channels.remove( channel );

                                if ( LOG_DEBUG ) { log.debug( "ProcessDownKey: request discarded" ); }
                            }
                        }
                        else if ( (buf != null) && (buf.length > 3) &&
                                  (buf[ 0 ] == MSG_PROXY_NEW_TOKEN_REQ) &&
                                  ( (len1 = buffers[ 1 ].getShort( 1 )) > 0 ) &&
                                  (buf.length == 3 + len1) )
                        {
                            // A lower node's request is the type byte, a short length and the
                            // request id, with nothing after it, so the body must be exactly 3 +
                            // len1 bytes.
                            token1 = new String( buf, 3, len1, ISO_8859_1 );

                            // The master answers with the lower node's id plus the new token; a
                            // proxy passes the id on as sourceToken so it can be echoed when the
                            // node above replies.
                            if ( isMaster )
                            {
                                String token = allocateNewToken();

                                if ( LOG_DEBUG ) { log.debug( "process message: new token: " + token ); }

                                channel.activeTokens.put( token, token );
                                tokenToChannel.put( token, channel );

                                channel.queueMessage( encodeMessage( MSG_PROXY_NEW_TOKEN_RES,
                                                                     token1, token ) );
                            }
                            else if ( upChannel != null )
                            {
                                upChannel.forwardTokenRequest( channel, token1 );
                            }
                        }
                        else if ( (buf != null) && (buf.length > 0) &&
                                  (buf[ 0 ] == MSG_NEW_PROXY_FROM_ABOVE) )
                        {
                            if ( LOG_DEBUG ) { log.debug( "process message: new proxy connection from above" ); }

                            // The peer is the node above: it leaves channels so broadcasts and
                            // stopServer's disconnect loop skip it, a new UpChannel wraps the same
                            // key, and the new attachment sends every later event on this socket
                            // to ProcessUpKey.
                            channels.remove( channel );

                            upChannel = new UpChannel( key );

                            key.attach( new ProcessUpKey() );
                        }
                        else if ( (buf != null) && (buf.length > 0) &&
                                  (buf[ 0 ] == MSG_NEW_PROXY_FROM_BELOW) )
                        {
                            if ( LOG_DEBUG ) { log.debug( "process message: new proxy connection from below" ); }

                            // nothing to do
                        }

                        // clean buffers
                        buffers = new ByteBuffer[ 2 ];

                        // new buffers
                        buffers = new ByteBuffer[ 2 ];
                    }
                    else if ( code == -1 )
                    {
                        // readMessage reported end of stream or an oversized length.
                        if ( LOG_ERROR ) { log.error( "ProcessDownKey i/o error" ); }

                        close( sc );
                        channels.remove( channel );

                        // Only a master with a remote address schedules a reconnect; it is made by
                        // reconnectWhenDue about 5000 ms later, not here.
                        if ( isMaster && ( serverName != null ) &&
                                         ( serverPort > 0 ) )
                        {
                            // reconnect to parent
                            try
                            {
                                server.reconnectTime = System.currentTimeMillis() + 5000;
                            }
                            catch( Exception exx )
                            {
                                if ( LOG_ERROR ) { log.error( exx ); }
                            }
                        }
                    }
                }
            }
            catch( Exception ex )
            {
                if ( LOG_ERROR ) { log.error( "ProcessDownKey: " + ex ); }

                close( sc );
                channels.remove( channel );

                if ( isMaster && ( serverName != null ) &&
                                 ( serverPort > 0 ) )
                {
                    // reconnect to parent
                    try
                    {
                        server.reconnectTime = System.currentTimeMillis() + 5000;
                    }
                    catch( Exception exx )
                    {
                        if ( LOG_ERROR ) { log.error( exx ); }
                    }
                }
            }
        }
    }


    /**
     * Opens a non-blocking connection to serverName:serverPort. If it is still pending,
     * ProcessUpConnect finishes it later; if it connects at once, it gets the down handler and the
     * announcement is queued now. Either way the Channel joins channels, so a broadcast disconnect
     * or stopServer also ends this link. Errors are only logged and schedule no retry.
     */
    void connectToProxyServer( Selector selector )
    {
        boolean connected;
        SelectionKey key;
        Channel c;

        try
        {
            SocketChannel up = SocketChannel.open();

            up.configureBlocking( false );

            // A non-blocking connect returns true only when the connection is established
            // immediately.
            connected = up.connect( new InetSocketAddress( serverName, serverPort ) );

            if ( !connected )
            {
                key = up.register( selector, SelectionKey.OP_CONNECT );

                key.attach( new ProcessUpConnect( c = new Channel( key ) ) );

                channels.put( c, c );
            }
            else
            {
                key = up.register( selector, SelectionKey.OP_READ );

                key.attach( new ProcessDownKey( c = new Channel( key ) ) );

                channels.put( c, c );

                c.queueMessage( encodeMessage( MSG_NEW_PROXY_FROM_ABOVE ) );
            }
        }
        catch( Exception ex )
        {
            if ( LOG_ERROR ) { log.error( "connectProxyServer: " + ex ); }
        }
    }


    class Server extends Thread
    {
        /**
         * Set by stopServer; checked after each batch of keys and whenever a select returns 0.
         */
        boolean terminated;

        ServerSocketChannel ssc;
        Selector selector;
        SelectionKey acceptKey;

        // when to reconnect to the parent (0: not to), kept by the selector thread without waiting
        long reconnectTime;

        /**
         * Opens the selector and the network side on the calling thread, before the thread starts:
         * with a listen port it binds and registers an accept key handled by ProcessAccept;
         * otherwise a master with a remote address connects out. When a listen port is set, no
         * outgoing connection is made here. Failures are only logged.
         */
        public Server()
        {
            ServerSocket serverSocket;
            InetSocketAddress isa;

            running = true;

            try
            {
                selector = Selector.open();

                if ( listenPort > 0 )
                {
                    ssc = ServerSocketChannel.open();

                    ssc.configureBlocking( false );

                    serverSocket = ssc.socket();

                    // An address built from a port alone binds the wildcard address, so
                    // connections are accepted on every interface.
                    isa = new InetSocketAddress( listenPort );

                    serverSocket.bind( isa );

                    acceptKey = ssc.register( selector,
                                              SelectionKey.OP_ACCEPT,
                                              new ProcessAccept() );
                }
                else if ( isMaster )
                {
                    // connect to parent
                    if ( ( serverName != null ) && ( serverPort > 0 ) )
                    {
                        connectToProxyServer( selector );
                    }
                }
            }
            catch( Exception ex )
            {
                if ( LOG_ERROR ) { log.error( ex ); }
            }
        }

        /**
         * Runs the select loop until terminated is set, dispatching each ready key to its
         * attachment. On leaving the loop it closes the listening channel, handles keys that are
         * already ready, and finally closes every registered channel and the selector.
         */
        public void run()
        {
            Iterator i;
            Set keys;
            SelectionKey key;
            AbstractInterruptibleChannel aic;
            ProcessSelection ps;

            try
            {
                while ( !terminated )
                {
                    // Picks up a reconnect that fell due while select was waiting.
                    reconnectWhenDue();

                    // The 5000 ms cap bounds how late a due reconnect is noticed while idle; a
                    // wakeup from queueMessage or stopServer returns sooner, and a return of 0
                    // leaves this loop so terminated is checked again.
                    while ( selector.select( 5000 ) > 0 )
                    {
                        keys = selector.selectedKeys();

                        i = keys.iterator();

                        while ( i.hasNext() )
                        {
                            key = (SelectionKey) i.next();

                            // The selector never removes keys from the selected set itself; one
                            // left there would be dispatched again on the next pass even if not
                            // ready.
                            i.remove();

                            ps = (ProcessSelection) key.attachment();

                            ps.process( key );
                        }

                        // Checked after each batch so a stop is honoured even while keys keep
                        // becoming ready.
                        if ( terminated )
                        {
                            break;
                        }

                        reconnectWhenDue();
                    }
                }

                // Closing the listening channel first means no new client arrives during shutdown.
                if ( acceptKey != null )
                {
                    acceptKey.channel().close();
                }

                // process remaining keys
                while ( selector.selectNow() > 0 )
                {
                    if ( LOG_DEBUG ) { log.debug( "select now" ); }
                    // selectNow does not block, so this pass handles only what is ready now, such
                    // as writes of the disconnect notices stopServer queued, and ends at the first
                    // empty poll.
                    keys = selector.selectedKeys();

                    i = keys.iterator();

                    while ( i.hasNext() )
                    {
                        key = (SelectionKey) i.next();

                        i.remove();

                        ps = (ProcessSelection) key.attachment();

                        ps.process( key );
                    }
                }
            }
            catch( Exception ex )
            {
                if ( LOG_ERROR ) { log.error( ex ); }
            }
            finally
            {
                // Runs even after an error in the loop; each channel's close failure is logged on
                // its own so the rest still close, and the null selector is what stopServer tests
                // to see that no loop is running.
                if ( selector != null )
                {
                    keys = selector.keys();

                    i = keys.iterator();

                    while ( i.hasNext() )
                    {
                        try
                        {
                            key = (SelectionKey) i.next();

                            aic = (AbstractInterruptibleChannel) key.channel();

                            aic.close();
                        }
                        catch( Exception ex )
                        {
                            if ( LOG_ERROR ) { log.error( ex ); }
                        }
                    }

                    try
                    {
                        selector.close();
                    }
                    catch( Exception ex )
                    {
                        if ( LOG_ERROR ) { log.error( ex ); }
                    }

                    selector = null;
                }
            }

            if ( LOG_DEBUG ) { log.debug( "server end" ); }
        }

        /**
         * Fires once the time set by a failure handler has passed, clearing it first so one
         * failure gives one attempt. Example: a failure at 10000 ms sets 15000; a check at 15002
         * connects and resets the time to 0.
         */
        void reconnectWhenDue()
        {
            if ( ( reconnectTime > 0 ) && ( System.currentTimeMillis() >= reconnectTime ) )
            {
                reconnectTime = 0;

                connectToProxyServer( selector );
            }
        }
    }



    // util
    int parseInt( String s )
    {
        // Non-numeric or null input gives 0, which the argument parser rejects as a port.
        try
        {
            return Integer.parseInt( s );
        }
        catch( Exception ex )
        {
            return 0;
        }
    }


    //
    //-------------------------------------------------------------------
    //


    /**
     * queue event in channel
     */
    public void queueEvent( String appletId, String eventName, int eventId )
    {
        // Looks up the connection holding appletId and queues an event frame with the applet id,
        // event name and the event id as decimal text, e.g. 42 becomes "42". For a token issued
        // through a proxy, that connection is the link to the proxy, which routes the frame on by
        // applet id. Can run on any thread, since queueMessage wakes the selector.
        Channel c;

        if ( (c = (Channel) tokenToChannel.get( appletId )) != null )
        {
            if ( LOG_DEBUG ) { log.debug( "queueEvent: appletId: " + appletId +
                             " eventName: " + eventName +
                             " eventId: " + eventId ); }

            c.queueMessage( encodeMessage( MSG_EVENT, appletId, eventName, Integer.toString(
                                               eventId ) ) );
        }
        else
        {
            if ( LOG_DEBUG ) { log.debug( "queueEvent: appletId not found: " + appletId +
                             " eventName: " + eventName +
                             " eventId: " + eventId ); }
        }
    }


    /**
     * setup connection parameters and start server
     */
    public void start( String addr, boolean asMaster )
    {
        // Accepts "host:port" or a bare port. Example: "h:4000" sets serverName "h" and serverPort
        // 4000, so a master without a listen port connects out; "4000" leaves serverName null,
        // giving listenPort 4000 and serverPort -1.
        isMaster = asMaster;

        int pos;

        // The colon must come after at least one character, so ":4000" is not split, fails to
        // parse below and leaves the port as it was.
        if ( ( addr != null ) && ( (pos = addr.indexOf( ':' ) ) > 0) )
        {
            serverName = addr.substring( 0, pos );

            addr = addr.substring( pos + 1 );
        }

        if ( addr != null )
        {
            try
            {
                serverPort = Integer.parseInt( addr );
            }
            catch( Exception ex ) {}
        }

        // Tests the field, so a name set before this call also counts as connect mode.
        if ( serverName == null )
        {
            // listen mode
            listenPort = serverPort;
            serverPort = -1;
        }

        startServer();
    }


    /**
     * start server
     */
    public void startServer()
    {
        // Does nothing while a Server exists. Its constructor opens sockets on the calling thread
        // using the current configuration, and only then does the select loop start on the new
        // thread.
        if ( server == null )
        {
            server = new Server();

            server.start();

            if ( LOG_DEBUG ) { log.debug( "start" ); }
        }
    }


    /**
     * stop server
     */
    public void stopServer()
    {
        // Closes the upstream socket at once and queues a disconnect notice on every connection in
        // channels, then stops the loop and waits for its thread; run's shutdown pass may send
        // those notices before all sockets are closed. server is cleared afterwards so startServer
        // can build a new one.
        if ( ( server != null ) && ( server.selector != null ) )
        {
            try
            {
                if ( upChannel != null )
                {
                    upChannel.key.channel().close();
                }

                Enumeration e = channels.elements();

                while ( e.hasMoreElements() )
                {
                    ( (Channel) e.nextElement() ).disconnect();
                }

                channels.clear();

                server.terminated = true;

                // Makes a blocked select return so terminated is seen without waiting up to 5000
                // ms.
                server.selector.wakeup();

                server.join();

                if ( LOG_DEBUG ) { log.debug( "stop" ); }
            }
            catch( Exception ex )
            {
                if ( LOG_ERROR ) { log.error( ex ); }
            }

            server = null;
        }
    }


    public void setLogLevel( int logLevel )
    {
        ll = (byte) logLevel;
    }


    /**
     * constructor
     */
    public EventsAppletServer()
    {
        // The first token issued is therefore this start time in milliseconds, written in hex.
        tokenCounter = System.currentTimeMillis();
    }


    /**
     * constructor
     */
    public EventsAppletServer( String[] args )
    {
        // Reads leading options until the first argument that is empty or lacks a leading '-'. An
        // option missing its value at the end is ignored, an unknown one is logged and skipped,
        // and a port that parses to 0 or less ends the process with status 1. Unlike start, a
        // server name given here does not clear serverPort or set listenPort.
        this();

        initLog();

        // process args
        for ( int j = 0; j < args.length; j++ )
        {
            if ( (args[ j ].length() == 0) || (args[ j ].charAt( 0 ) != '-') )
            {
                break;
            }

            if ( args[ j ].equals( "-serverName" ) )
            {
                if ( j + 1 < args.length )
                {
                    serverName = args[ ++j ];
                }
            }
            else if ( args[ j ].equals( "-serverPort" ) )
            {
                if ( j + 1 < args.length )
                {
                    serverPort = parseInt( args[ ++j ] );

                    if ( serverPort <= 0 )
                    {
                        if ( LOG_ERROR ) { log.error( "invalid server port:" + serverPort ); }

                        System.exit( 1 );
                    }
                }
            }
            else if ( args[ j ].equals( "-master" ) )
            {
                isMaster = true;
            }
            else if ( args[ j ].equals( "-listenPort" ) )
            {
                if ( j + 1 < args.length )
                {
                    listenPort = parseInt( args[ ++j ] );

                    if ( listenPort <= 0 )
                    {
                        log.error( "invalid listen port:" + listenPort );
                        System.exit( 1 );
                    }
                }
            }
            else
            {
                if ( LOG_ERROR ) { log.error( "invalid option \"" + args[ j ] + "\"" ); }
            }
        }
    }



    /**
     * run server
     */
    public void run()
    {
        // Starts the server if needed and blocks on the Server thread's monitor; the JVM notifies
        // a Thread object's monitor when that thread ends, so this returns once the select loop
        // has finished, or on a spurious wakeup.
        try
        {
            startServer();

            synchronized( server )
            {
                server.wait();
            }
        }
        catch( Exception ex )
        {
            if ( LOG_ERROR ) { log.error( "run: ", ex ); }
        }
        finally
        {
            if ( LOG_DEBUG ) { log.debug( "end" ); }
        }
    }

}
