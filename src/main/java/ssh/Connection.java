/*
 * Opens an SSH-2 client session over TCP port 22 and exposes it as a packet reader and writer for
 * command and subsystem objects. The private constructor runs the whole transport setup in a fixed
 * order: identification strings, KEXINIT negotiation, a Diffie-Hellman exchange, the exchange
 * hash, host-key signature check, NEWKEYS, then key derivation and cipher installation on the
 * Transport. Each public constructor then layers password or public-key user authentication on
 * top, and closes the socket if authentication fails. The exchange hash is kept in H_ because
 * public-key authentication reuses it, and connected_ becomes true only after the transport setup
 * finishes without an exception.
 */
package ssh;

import arch.BinaryString;
import arch.MPInt;
import arch.MsgID;
import arch.UTF8String;

import connect.ChannelNumbers;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import trans.DisconnectPkt;
import trans.DisconnectRC;
import trans.IdentificationString;
import trans.KexDHInitPkt;
import trans.KexDHReplyPkt;
import trans.KexInitNameListID;
import trans.KexInitPkt;
import trans.KeyGen;
import trans.NewKeysPkt;
import trans.OutputPkt;
import trans.PayloadPkt;
import trans.SSH_RSA_KeySpecParameters;
import trans.ServiceName;
import trans.ServiceRequestPkt;
import trans.Transport;

import userauth.PrivateKeyFile;
import userauth.UserAuthFailurePkt;
import userauth.UserAuthRequestPkt;

import util.AppException;
import util.Trace;

/**
 *
 * Represents a connection with a SSH server.
 *
 */
public
class Connection
{
    /**
     * Standard SSH port; the private constructor always connects here, so no other port can be
     * chosen.
     */
    private final static int PORT_SSH = 22;

    /**
     * Protocol names as they appear in the negotiated name-lists; getCipherForAlgorithm and
     * getMacForAlgorithm compare the selected strings against these exactly.
     */
    private final static String NAME_AES128_CTR =
        "aes128-ctr";
    private final static String NAME_AES128_CBC =
        "aes128-cbc";

    private final static String NAME_HMAC_MD5 =
        "hmac-md5";
    private final static String NAME_HMAC_SHA1 =
        "hmac-sha1";

    /**
     * JCE transformation strings matching the protocol names above. NoPadding means the cipher
     * adds no bytes of its own, so CBC input must already be a whole number of 16-byte blocks.
     */
    private final static String CIPHER_AES128_CTR =
        "AES/CTR/NoPadding";
    private final static String CIPHER_AES128_CBC =
        "AES/CBC/NoPadding";

    private final static String MAC_HMAC_MD5 =
        "HmacMD5";
    private final static String MAC_HMAC_SHA1 =
        "HmacSHA1";

    /**
     * Hexadecimal text of the Diffie-Hellman modulus, parsed once into p.
     */
    private final static String pString =
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
        "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
        "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
        "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
        "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
        "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
        "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
        "3995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF";

    /**
     * Modulus for both e = g^x mod p and the shared secret K = f^x mod p.
     */
    private final static BigInteger p =
        new BigInteger( pString, 16 );
    /**
     * Half of p, rounded down; it is the exclusive upper bound for the private exponent x.
     */
    private final static BigInteger q =
        p.shiftRight(1);
    /**
     * Generator used to compute the client's public value e.
     */
    private final static BigInteger g =
        BigInteger.valueOf(2);

    /**
     * Opened by the private constructor and closed by both the failure path there and
     * close(DisconnectRC, String); setTimeout changes its read timeout afterwards.
     */
    private Socket socket_;
    private Transport transport_;
    /**
     * Reason code sent in DISCONNECT packets; each failure branch overwrites it before writing the
     * packet, so its value reflects the most recent failure.
     */
    private DisconnectRC disconnectRC_ = DisconnectRC.BY_APPLICATION;
    private ChannelNumbers channelNumbers_;
    /**
     * Set true only at the end of a successful transport setup, refreshed from the transport after
     * each write, and cleared by close.
     */
    private boolean connected_ = false;
    /**
     * Still false while the private constructor runs, so the construction-time trace blocks only
     * log if this default changes; setTracing affects later traffic.
     */
    private boolean tracing_ = false;

    /**
     * Exchange hash from the key exchange. It seeds key derivation as both hash and session id,
     * and authenticatePublicKey passes it into the signed authentication request.
     */
    private byte[] H_;

    /**
     * Creates a SSH-2 connection and authenticates the user by password.
     * The connection uses the following parameters:
     * <pre>
     * encryption algorithm: aes128-cbc or aes128-ctr
     * message authentication: hmac-md5 or hmac-sha1
     * key exchange algorithm: Diffie-Hellman (group 14, SHA-1)
     * host key algorithm: ssh-rsa
     * </pre>
     * @param serverName - the server. This can be a host name in the
     * domain name service or it can be an IP address.
     * @param userId - the user to authenticate.
     * @param password - the password of the user.
     * @throws UnknownHostException if the host is unknown.
     * @throws IOException if an error occurs communicating with the server,
     * establishing the SSH connection or authenticating the user.
     */
    public Connection( String serverName, String userId, String password )
        throws UnknownHostException, IOException
    {
        /*
         * For SSH-2 message flow see RFC 4253.
         */
        this( serverName );

        /*
         * Perform User Authentication
         */
        try
        {
            // Runs after the transport is encrypted, so the password travels only inside the
            // negotiated cipher.
            authenticateUser( userId, password );
        }
        catch( IOException e )
        {
            // Sends a DISCONNECT and releases the socket before rethrowing, so a failed login
            // never leaves an open connection behind the exception.
            close();
            throw e;
        }
    }

    /**
     * Same transport setup as the password constructor, followed by public-key authentication with
     * the key file at keyFilePath, unlocked by passphrase.
     */
    public Connection( String serverName, String userName, String keyFilePath, String passphrase )
        throws IOException, AppException, GeneralSecurityException
    {
        this( serverName );
        try
        {
            // Can fail with IOException from the protocol, or with AppException or
            // GeneralSecurityException raised while the key file is read and used.
            authenticatePublicKey( userName, keyFilePath, passphrase );
        }
        catch( Exception e )
        {
            // The catch takes any Exception, but only the three declared checked types or
            // unchecked ones can reach it, so rethrowing keeps the constructor's throws clause
            // valid.
            close();
            throw e;
        }
    }

    /**
     * Sends a DISCONNECT with BY_APPLICATION and closes the socket; a failure to send the packet
     * is ignored, but a failure to close the socket propagates.
     */
    public
    void close()
        throws IOException
    {
        close( DisconnectRC.BY_APPLICATION, "Normal Application Termination" );
    }

    /**
     * Each call builds a new CommandExecution that shares this connection for its packet traffic.
     */
    public
    CommandExecution execCommand( String command )
        throws IOException
    {
        return new CommandExecution( this, command, null );
    }

    /**
     * Returns the single ChannelNumbers created at construction, so every object sharing this
     * connection sees the same instance.
     */
    public
    ChannelNumbers getChannelNumbers()
    {
        return channelNumbers_;
    }

    /**
     * Reflects the last construction result, write, or close; a read alone does not refresh it
     * unless it hits end of stream.
     */
    public
    boolean isConnected()
    {
        return connected_;
    }

    public
    boolean isTracing()
    {
        return tracing_;
    }

    /**
     * Blocks until the transport returns a packet or the socket timeout expires, since the
     * socket's read timeout governs how long it waits.
     */
    public
    PayloadPkt read()
        throws IOException
    {
        PayloadPkt payloadPkt = null;

        try
        {
            payloadPkt = transport_.read();
        }
        catch( EOFException eofe )
        {
            // End of stream means the peer is gone, so the connection is marked closed before the
            // caller sees the exception; DISCONNECT is still attempted and its failure ignored.
            close( DisconnectRC.CONNECTION_LOST, eofe.getLocalizedMessage() );
            throw eofe;
        }
        catch( IOException ioe )
        {
            // Other I/O errors, including read timeouts, pass through without closing, so the
            // caller decides whether the connection is still usable.
            throw ioe;
        }

        return payloadPkt;
    }

    /**
     * Also forwards the flag to the transport, which exists after any public constructor returns;
     * construction-time trace output is not affected.
     */
    public
    void setTracing( boolean b )
    {
        tracing_ = b;
        transport_.setTracing( b );
    }

    /**
     * Builds a Subsystem for the named subsystem, bound to this connection in the same way as
     * execCommand.
     */
    public
    Subsystem startSubsystem( String subsystemName )
        throws IOException
    {
        return new Subsystem( this, subsystemName, null );
    }

    /**
     * Timeout is in milliseconds as for Socket.setSoTimeout, where 0 waits forever; it replaces
     * the 10 000 ms set during construction.
     */
    public
    void setTimeout( int value )
    {
        try
        {
            socket_.setSoTimeout( value );
        }
        catch( Exception e )
        {
// The stack trace is printed, but the exception is not rethrown, so the caller cannot tell that
// the timeout was left unchanged.
e.printStackTrace();
            /* ignore */
        }
    }

    /**
     * Returns the same packet it was given, so calls can be chained.
     */
    public
    OutputPkt write( OutputPkt outPacket )
        throws IOException
    {
        transport_.write( outPacket );

        // Taken from the transport after every write, so a write that makes the transport drop the
        // link also clears isConnected().
        connected_ = transport_.isConnected();

        return outPacket;
    }

    /*
     * Private Methods
     */

    private Connection( String serverName )
        throws IOException
    {
        /*
         * For SSH-2 message flow see RFC 4253.
         */
        PayloadPkt packet = null;

        // Created before the socket, so the field is set even if the connect attempt throws.
        channelNumbers_ = new ChannelNumbers();

        // Can throw UnknownHostException or IOException before the try block, and then no socket
        // exists to close.
        socket_ = new Socket( serverName, PORT_SSH );

        try
        {
            // A 10-second read timeout during the handshake stops a silent server from blocking
            // construction forever.
            socket_.setSoTimeout( 10000 );

            InputStream  in  = socket_.getInputStream();
            OutputStream out = socket_.getOutputStream();

            /*
             * Exchange Identification Strings
             */
            IdentificationString clientIdString =
                new IdentificationString( out );

            if( tracing_ )
            {
                Trace.logInfo( "Client ID: " + clientIdString.toString() );
            }

            // The client identification is sent first, then the server's line is read; both
            // strings later enter the exchange hash as V_C and V_S.
            IdentificationString serverIdString =
                new IdentificationString( in );

            if( tracing_ )
            {
                Trace.logInfo( "Server ID: " + serverIdString.toString() );
            }

            // The Transport wraps the raw streams; until setCipherParms runs at the end, its
            // packets are unencrypted.
            transport_ = new Transport( in, out );
            transport_.setTracing( tracing_ );

            // On a version mismatch a DISCONNECT is sent in clear, and the thrown IOException
            // reaches the outer catch, which may try a second DISCONNECT before closing the
            // socket.
            if( !serverIdString.isCompatible() )
            {
                disconnectRC_ = DisconnectRC.PROTOCOL_VERSION_NOT_SUPPORTED;

                transport_.write(
                    new DisconnectPkt(
                        disconnectRC_,
                        "Server SSH Protocol Version must be " +
                            clientIdString.getProtocolVersion()
                    )
                );

                throw new IOException( disconnectRC_.name() );
            }

            // Kept aside because the exchange hash needs these exact identification strings.
            UTF8String V_C = clientIdString.getIdString();
            UTF8String V_S = serverIdString.getIdString();

            /*
             * Send the KEXINIT message
             */
            KexInitPkt kexPktOut = new KexInitPkt();

            // The exact bytes of the client KEXINIT are captured before sending; the hash must use
            // the same bytes the server received, or the signature check fails.
            BinaryString I_C =
                new BinaryString( kexPktOut.toByteArray() );

            transport_.write( kexPktOut );

            /*
             * Receive the KEXINIT message from the server
             */
            packet = transport_.read();

            // The first packet after our KEXINIT must be the server's KEXINIT; anything else is a
            // protocol error.
            if( packet.getMsgID() != MsgID.KEXINIT )
            {
                disconnectRC_ = DisconnectRC.PROTOCOL_ERROR;

                transport_.write(
                    new DisconnectPkt(
                        disconnectRC_,
                        "KEXINIT message expected" ) );

                throw new IOException( disconnectRC_.name() );
            }

            // The cast relies on the transport returning a KexInitPkt whenever the message id is
            // KEXINIT.
            KexInitPkt kexPktIn = (KexInitPkt) packet;

            BinaryString I_S =
                new BinaryString( kexPktIn.toByteArray() );

            /*
             * Find the first match of each 'name-list' entry.
             */
            String keyExchangeMech =
                kexPktOut.getSelectedValue(
                    kexPktIn,
                    KexInitNameListID.kex_algorithms
            );
            // For each name-list the selected value is computed from both KEXINIT packets; a null
            // result means there was no common choice. Only the cipher and MAC results are checked
            // below, and the others are only traced.
            String hostKeyAlgorithm =
                kexPktOut.getSelectedValue(
                    kexPktIn,
                    KexInitNameListID.server_host_key_algorithms
            );
            String clientEncString =
                kexPktOut.getSelectedValue(
                    kexPktIn,
                    KexInitNameListID.encryption_algorithms_client_to_server
            );
            String serverEncString =
                kexPktOut.getSelectedValue(
                    kexPktIn,
                    KexInitNameListID.encryption_algorithms_server_to_client
            );
            String clientMACString =
                kexPktOut.getSelectedValue(
                    kexPktIn,
                    KexInitNameListID.mac_algorithms_client_to_server
            );
            String serverMACString =
                kexPktOut.getSelectedValue(
                    kexPktIn,
                    KexInitNameListID.mac_algorithms_server_to_client
            );
            String clientCompress =
                kexPktOut.getSelectedValue(
                    kexPktIn,
                    KexInitNameListID.compression_algorithms_client_to_server
            );
            String serverCompress =
                kexPktOut.getSelectedValue(
                    kexPktIn,
                    KexInitNameListID.compression_algorithms_server_to_client
            );

            if( tracing_ )
            {
                Trace.logInfo( "KEX Algorithm:               " + keyExchangeMech );
                Trace.logInfo( "Host Key Algorithm:          " + hostKeyAlgorithm );
                Trace.logInfo( "Encryption Client to Server: " + clientEncString );
                Trace.logInfo( "Encryption Server to Client: " + serverEncString );
                Trace.logInfo( "MAC Client to Server:        " + clientMACString );
                Trace.logInfo( "MAC Server to Client:        " + serverMACString );
                Trace.logInfo( "Client Compression:          " + clientCompress );
                Trace.logInfo( "Server Compression:          " + serverCompress );
            }

            /*
             * Ensure client/server have needed matching algorithms.
             */
            if( clientEncString == null
             || serverEncString == null )
            {
                // Missing a common cipher in either direction ends the handshake, because no
                // cipher could be installed later.
                disconnectRC_ = DisconnectRC.KEY_EXCHANGE_FAILED;

                transport_.write(
                    new DisconnectPkt(
                        disconnectRC_,
                        "No common encryption algorithm.") );

                throw new IOException( disconnectRC_.name() );
            }

            // The MAC pair is checked in the same way, since getMacForAlgorithm would fail on a
            // null name.
            if( clientMACString == null
             || serverMACString == null )
            {
                disconnectRC_ = DisconnectRC.KEY_EXCHANGE_FAILED;

                transport_.write(
                    new DisconnectPkt(
                        disconnectRC_,
                        "No common MAC algorithm.") );

                throw new IOException( disconnectRC_.name() );
            }

            /*
             * Begin DHGroup14SHA1 key exchange method.
             * Create random x and compute e = (g ^ x) mod p.
             */
            SecureRandom srand = new SecureRandom();
            // Private exponent, kept in this method only; it is reused to compute K from the
            // server's f.
            BigInteger x = null;

            do
            {
                // Get random number for x such that 1 < x < q.
                x = new BigInteger( q.bitLength(), srand );
            }
            // Rejection sampling: a draw is repeated until 1 < x < q. If q were 13 (4 bits), draws
            // range over 0..15, and 0, 1, 13, 14 and 15 would be redrawn.
            while( BigInteger.ONE.compareTo( x ) >= 0
                || x.compareTo(q) >= 0 );

            // e = g^x mod p is the client's public value; it goes to the server and into the hash.
            MPInt e = new MPInt( g.modPow(x, p) );

            // After KEXDH_INIT, the server is expected to reply with its host key, its value f and
            // a signature.
            transport_.write( new KexDHInitPkt( e ) );

            /*
             * Receive f and K_S from the server.
             */
            packet = transport_.read();

            // Any reply other than KEXDH_REPLY stops the exchange with PROTOCOL_ERROR.
            if( packet.getMsgID() != MsgID.KEXDH_REPLY )
            {
                disconnectRC_ = DisconnectRC.PROTOCOL_ERROR;

                transport_.write(
                    new DisconnectPkt(
                        disconnectRC_,
                        "KEXDHREPLY message expected" ) );

                throw new IOException( disconnectRC_.name() );
            }

            KexDHReplyPkt kexDHReplyPkt = (KexDHReplyPkt) packet;

            SSH_RSA_KeySpecParameters K_S =
                kexDHReplyPkt.getK_S();
            MPInt f =
                kexDHReplyPkt.getf();
            // The shared secret: f^x mod p equals e^y mod p on the server, for the server's
            // private y, so both sides derive the same K without sending it.
            MPInt K = new MPInt( f.modPow(x, p) );

            /*
             * Compute the Exchange Hash value H
             */
            Mac clientMAC = null;
            // Both MACs are created after the signature check and keyed only once the NEWKEYS
            // exchange has finished.
            Mac serverMAC = null;

            try
            {
                // SHA-1 is a standard JCE algorithm; the catch below only covers a runtime that
                // does not provide it.
                MessageDigest hash =
                    MessageDigest.getInstance( "SHA-1" );

                // The eight fields are hashed in this fixed order; any other order gives a
                // different H, and the server's signature would not verify.
                hash.update( V_C.toByteArray() );
                hash.update( V_S.toByteArray() );
                hash.update( I_C.toByteArray() );
                hash.update( I_S.toByteArray() );
                hash.update( K_S.toByteArray() );
                hash.update( e.toByteArray() );
                hash.update( f.toByteArray() );
                hash.update( K.toByteArray() );

                // H_ becomes the session identifier and the key-derivation input, and is reused by
                // public-key authentication.
                H_ = hash.digest();
            }
            catch( NoSuchAlgorithmException e1 )
            {
                disconnectRC_ = DisconnectRC.KEY_EXCHANGE_FAILED;

                transport_.write(
                    new DisconnectPkt(
                        disconnectRC_,
                        "Unexpected error: SHA-1 not supported" ) );

                throw new IOException( e1.getMessage() );
            }

            try
            {
                // The server signs H with its host key; if the check fails the handshake aborts
                // before any keys are derived.
                if( !K_S.verify( H_, kexDHReplyPkt.getSignature() ) )
                {
                    throw new IOException( "Server host key signature not verified." );
                }

                // An unrecognised MAC name raises GeneralSecurityException here, which is rethrown
                // as IOException for the outer cleanup.
                clientMAC = getMacForAlgorithm( clientMACString );
                serverMAC = getMacForAlgorithm( serverMACString );
            }
            catch( GeneralSecurityException e1 )
            {
                throw new IOException( e1.getMessage() );
            }

            /*
             * Send the NEWKEYS message
             */
            transport_.write( new NewKeysPkt() );

            /*
             * Receive the NEWKEYS message
             */
            packet = transport_.read();

            // Both sides must have sent NEWKEYS before new keys take effect; this waits for the
            // server's.
            if( packet.getMsgID() != MsgID.NEWKEYS )
            {
                disconnectRC_ = DisconnectRC.PROTOCOL_ERROR;

                transport_.write(
                    new DisconnectPkt(
                        disconnectRC_,
                        "NEWKEYS message expected" ) );

                throw new IOException( disconnectRC_.name() );
            }

            /*
             * Create the cipher parameters
             */
            byte[] session_id = new byte[ H_.length ];
            // On the first key exchange the session id equals H, so a separate copy of the same
            // bytes is passed.
            System.arraycopy( H_, 0, session_id, 0, H_.length );

            // Each getKey call derives a key from K, H and the session id, selected by a letter
            // and cut to the requested length.
            KeyGen keyGen =
                new KeyGen( K, H_, session_id );

            // Letters A and B give the client-to-server and server-to-client IVs; 16 bytes is the
            // AES block size.
            IvParameterSpec clientIVSpec =
                new IvParameterSpec( keyGen.getKey( 'A', 16 ) );
            IvParameterSpec serverIVSpec =
                new IvParameterSpec( keyGen.getKey( 'B', 16 ) );

            // Letters C and D give the two 16-byte encryption keys, matching AES-128.
            SecretKeySpec clientEncKey =
                new SecretKeySpec( keyGen.getKey( 'C', 16 ), "AES" );
            SecretKeySpec serverEncKey =
                new SecretKeySpec( keyGen.getKey( 'D', 16 ), "AES" );

            // Letters E and F give MAC keys as long as each MAC's output: 20 bytes for hmac-sha1
            // and 16 for hmac-md5.
            SecretKeySpec clientMacKey =
                new SecretKeySpec( keyGen.getKey( 'E', clientMAC.getMacLength() ), "AES" );
            SecretKeySpec serverMacKey =
                new SecretKeySpec( keyGen.getKey( 'F', serverMAC.getMacLength() ), "AES" );

            try
            {
                // Outgoing traffic uses the client-to-server cipher in ENCRYPT_MODE, and incoming
                // traffic uses the server-to-client cipher in DECRYPT_MODE.
                Cipher encCipher = getCipherForAlgorithm( clientEncString );
                encCipher.init( Cipher.ENCRYPT_MODE, clientEncKey, clientIVSpec );

                Cipher decCipher = getCipherForAlgorithm( serverEncString );
                decCipher.init( Cipher.DECRYPT_MODE, serverEncKey, serverIVSpec );

                clientMAC.init( clientMacKey );
                serverMAC.init( serverMacKey );

                // From here on the transport encrypts and authenticates every packet with these
                // four objects.
                transport_.setCipherParms( encCipher, decCipher, clientMAC, serverMAC );
            }
            catch( GeneralSecurityException e1 )
            {
                throw new IOException( e1.getMessage() );
            }
        }
        catch( IOException e )
        {
            // Best-effort cleanup: a DISCONNECT goes out only while the transport still reports a
            // connection, and any error in sending it is dropped so the original exception
            // survives.
            if( transport_ != null )
            {
                if( transport_.isConnected() )
                {
                    disconnectRC_ = DisconnectRC.BY_APPLICATION;

                    try
                    {
                        transport_.write(
                            new DisconnectPkt(
                                disconnectRC_,
                                "Unexpected Error Occurred" ) );
                    }
                    catch( IOException ignore )
                    { /* ignore this */ }
                }
            }

            // The socket is always closed on failure, even if no transport was created.
            socket_.close();

            throw e;
        }

        // Reached only when every handshake step succeeded.
        connected_ = true;

        return;
    }

    /**
     * Public-key login in two rounds: an unsigned request asks whether the key is acceptable, then
     * a request built with H_ is sent for the server to verify.
     */
    private
    void authenticatePublicKey( String userName, String keyFileName, String passphrase )
        throws IOException, AppException, GeneralSecurityException
    {
        /*
         * For SSH-2 message flow see RFC 4252.
         * Initial step is to send a service request to the server.
         */
        PayloadPkt packet = null;

        // Only EOFException is handled here; other exceptions, including AppException from the key
        // file, go straight to the constructor, which closes the connection.
        try
        {
            // The user-authentication service has to be requested and accepted before any USERAUTH
            // request.
            OutputPkt pkt = new ServiceRequestPkt( ServiceName.SSH_USERAUTH );
            transport_.write( pkt );

            /*
             * Receive the SERVICE_ACCEPT message from the server
             */
            packet = transport_.read();

            if( packet.getMsgID() != MsgID.SERVICE_ACCEPT )
            {
                disconnectRC_ = DisconnectRC.PROTOCOL_ERROR;

                transport_.write(
                    new DisconnectPkt(
                        disconnectRC_,
                        "SERVICE_ACCEPT message expected" ) );

                throw new IOException( disconnectRC_.name() );
            }

            // The key file is read once and used for both requests.
            PrivateKeyFile pkf = new PrivateKeyFile( keyFileName, passphrase );
            // Passing null instead of H_ builds the first request, which only asks whether this
            // key would be accepted.
            pkt = new UserAuthRequestPkt( userName, pkf, null );
            transport_.write( pkt );

            /*
             * At this point we receive either a USERAUTH_PK_OK message or if the algorithm field
             * or the public key field is wrong then a USERAUTH_FAILURE message.
             */
            packet = transport_.read( true );

            // Ids are compared by their byte value rather than by constant identity, so any id
            // whose byte equals USERAUTH_PK_OK is accepted. A FAILURE reply reports which kind of
            // rejection occurred.
            if( packet.getMsgID().toByte() != MsgID.USERAUTH_PK_OK.toByte() )
            {
                if( packet.getMsgID() == MsgID.USERAUTH_FAILURE )
                {
                    UserAuthFailurePkt failurePkt = (UserAuthFailurePkt) packet;

                    if( failurePkt.getPartialSuccess() == false )
                    {
                        throw new IOException( "Public key not accepted." );
                    }

                    throw new IOException( "Authentication rejected." );
                }

                disconnectRC_ = DisconnectRC.PROTOCOL_ERROR;

                transport_.write(
                    new DisconnectPkt(
                        disconnectRC_,
                        "USERAUTH_FAILURE message expected" ) );

                throw new IOException( disconnectRC_.name() );
            }

            // The second request includes H_, which ties the signed authentication data to this
            // session.
            pkt = new UserAuthRequestPkt( userName, pkf, H_ );
            transport_.write( pkt );

            /*
             * Now we expect the server to accept our signature and we will get a
             * USERAUTH_SUCCESS if it is OK or a USERAUTH_FAILURE if it is not.
             */
            packet = transport_.read();

            // At most one banner is skipped; a second banner would be treated as an unexpected
            // message.
            if( packet.getMsgID() == MsgID.USERAUTH_BANNER )
            {
                packet = transport_.read();
            }

            // Only USERAUTH_SUCCESS completes authentication; FAILURE gives a message chosen by
            // the partial-success flag, and anything else triggers a PROTOCOL_ERROR disconnect.
            if( packet.getMsgID() != MsgID.USERAUTH_SUCCESS )
            {
                if( packet.getMsgID() == MsgID.USERAUTH_FAILURE )
                {
                    UserAuthFailurePkt failurePkt = (UserAuthFailurePkt) packet;

                    if( failurePkt.getPartialSuccess() == false )
                    {
                        throw new IOException( "Public key negotiation failed." );
                    }

                    throw new IOException( "Authentication rejected." );
                }

                disconnectRC_ = DisconnectRC.PROTOCOL_ERROR;

                transport_.write(
                    new DisconnectPkt(
                        disconnectRC_,
                        "USERAUTH_FAILURE message expected" ) );

                throw new IOException( disconnectRC_.name() );
            }
        }
        catch( EOFException eofe )
        {
            close( DisconnectRC.CONNECTION_LOST, eofe.getLocalizedMessage() );
            throw eofe;
        }

        return;
    }

    /**
     * Password login in one round after the service request; on success the method returns
     * normally and the connection is ready for channels.
     */
    private
    void authenticateUser( String userId, String password  )
        throws IOException
    {
        /*
         * For SSH-2 message flow see RFC 4252.
         * Initial step is to send a service request to the server.
         */
        PayloadPkt packet = null;

        try
        {
            OutputPkt pkt = new ServiceRequestPkt( ServiceName.SSH_USERAUTH );
            transport_.write( pkt );

            /*
             * Receive the SERVICE_ACCEPT message from the server
             */
            packet = transport_.read();

            if( packet.getMsgID() != MsgID.SERVICE_ACCEPT )
            {
                disconnectRC_ = DisconnectRC.PROTOCOL_ERROR;

                transport_.write(
                    new DisconnectPkt(
                        disconnectRC_,
                        "SERVICE_ACCEPT message expected" ) );

                throw new IOException( disconnectRC_.name() );
            }

            // Passing null as the third argument selects the plain password request.
            pkt = new UserAuthRequestPkt( userId, password, null );
            transport_.write( pkt );

            /*
             * At this point we expect the server to accept our password and we will get a
             * USERAUTH_SUCCESS if it is OK or a USERAUTH_FAILURE if it is not.
             */
            packet = transport_.read();

            // Servers may send a banner before the result; one banner is skipped so the next
            // packet is the real answer.
            if( packet.getMsgID() == MsgID.USERAUTH_BANNER )
            {
                packet = transport_.read();
            }

            if( packet.getMsgID() != MsgID.USERAUTH_SUCCESS )
            {
                // Each non-success reply becomes an IOException with a distinct message; only the
                // default branch sends a DISCONNECT itself.
                switch( packet.getMsgID() )
                {
                    case USERAUTH_FAILURE:
                        UserAuthFailurePkt failurePkt = (UserAuthFailurePkt) packet;

                        if( failurePkt.getPartialSuccess() == false )
                        {
                            throw new IOException( "Password incorrect for user." );
                        }

                        throw new IOException( "Authentication rejected." );

                    // The password was accepted but must be changed; this client cannot handle
                    // that, so the login fails.
                    case USERAUTH_CHANGEREQ:
                        throw new IOException( "User needs to change password." );

                    default:
                        disconnectRC_ = DisconnectRC.PROTOCOL_ERROR;

                        transport_.write(
                            new DisconnectPkt(
                                disconnectRC_,
                                "USERAUTH_xxxx message expected" ) );

                        throw new IOException( disconnectRC_.name() );
                }
            }
        }
        catch( EOFException eofe )
        {
            close( DisconnectRC.CONNECTION_LOST, eofe.getLocalizedMessage() );
            throw eofe;
        }
        catch( IOException e )
        {
            throw e;
        }

        return;
    }

    /**
     * Shared teardown used by close(), by read on EOF, and by the authentication methods when the
     * peer closes the stream.
     */
    private void close( DisconnectRC discRC, String reason )
        throws IOException
    {
        // DISCONNECT is only attempted when a transport exists, and a failure to send it is
        // ignored so the socket still gets closed.
        if( transport_ != null )
        {
            try
            {
                transport_.write(
                    new DisconnectPkt(
                        discRC,
                        reason ) );
            }
            catch( IOException ignore )
            { /* ignore this */ }
        }

        // Closing the socket ends both streams used by the transport.
        socket_.close();

        connected_ = false;
    }

    /**
     * Maps a negotiated SSH cipher name to a JCE Cipher; the caller must still call init with a
     * key and IV.
     */
    private Cipher getCipherForAlgorithm( String algorithm )
        throws GeneralSecurityException
    {
        String ciphername = null;

        // The checks are separate if statements, so the last match would win, but the two names
        // differ and at most one can match.
        if( algorithm.equals( Connection.NAME_AES128_CBC ) )
        {
            ciphername = Connection.CIPHER_AES128_CBC;
        }

        if( algorithm.equals( Connection.NAME_AES128_CTR ) )
        {
            ciphername = Connection.CIPHER_AES128_CTR;
        }

        // Any name other than the two supported ones is rejected, even if the server offered it
        // and it was selected.
        if( ciphername == null )
        {
            throw new GeneralSecurityException( "Unknown algorithm: " + algorithm );
        }

        return Cipher.getInstance( ciphername );
    }

    /**
     * Maps a negotiated MAC name to an uninitialised JCE Mac in the same way; getMacLength on the
     * result sets the derived key length.
     */
    private Mac getMacForAlgorithm( String algorithm )
        throws GeneralSecurityException
    {
        String macname = null;

        if( algorithm.equals( Connection.NAME_HMAC_MD5 ) )
        {
            macname = Connection.MAC_HMAC_MD5;
        }

        if( algorithm.equals( Connection.NAME_HMAC_SHA1 ) )
        {
            macname = Connection.MAC_HMAC_SHA1;
        }

        if( macname == null )
        {
            throw new GeneralSecurityException( "Unknown algorithm: " + algorithm );
        }

        // An unknown name has already been rejected above, so this only fails if the provider
        // lacks the algorithm.
        return Mac.getInstance( macname );
    }
}
