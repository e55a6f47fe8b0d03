/*
 * Frames, encrypts, authenticates and sends outgoing packets, and reads, decrypts and checks
 * incoming ones, turning each into a typed packet object chosen by its message ID. Until
 * setCipherParms is called, packets go in clear with no MAC. After that call, write encrypts each
 * packet through cout_ and appends a MAC over the sequence number and the clear packet, and
 * readPacket decrypts one block to learn the length, then decrypts the rest and checks the
 * trailing MAC. A disconnect message, sent or received, clears connected_, and every later read or
 * write then throws. Writes are serialized on the instance monitor and reads on readLock_, so one
 * read and one write can run at the same time.
 */
package trans;

import arch.Bytes;
import arch.MsgID;
import arch.Uint32;

import connect.ChannelClosePkt;
import connect.ChannelDataPkt;
import connect.ChannelEOFPkt;
import connect.ChannelExtendedDataPkt;
import connect.ChannelFailurePkt;
import connect.ChannelOpenConfirmationPkt;
import connect.ChannelOpenFailurePkt;
import connect.ChannelRequestPkt;
import connect.ChannelSuccessPkt;
import connect.ChannelWindowAdjustPkt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;

import userauth.UserAuthBannerPkt;
import userauth.UserAuthFailurePkt;
import userauth.UserAuthPasswdChangeReqPkt;
import userauth.UserAuthPkOkPkt;
import userauth.UserAuthSuccessPkt;

import util.Trace;

public class Transport {
	
    /**
     * First payload byte that write compares against to detect an outgoing disconnect.
     */
    private static final byte DISCONNECT = MsgID.DISCONNECT.toByte();
	/**
	 * Fills the whole output work array before the header and payload are copied in, so whatever
	 * bytes remain after the payload form random padding.
	 */
	private static final Random random_ = new Random();

	private boolean tracing_ = false;
	/**
	 * Volatile so that a disconnect recorded by the writing thread is seen by the reading thread,
	 * and the other way round.
	 */
	private volatile boolean connected_ = true;

	/**
	 * Stays null until setCipherParms is called; readPacket uses null to choose the clear-text
	 * path.
	 */
	private Cipher decipher_ = null;
	/**
	 * Clear packets are padded to 8-byte multiples; setCipherParms raises this to the cipher's
	 * block size when that is larger.
	 */
	private int blockSize_ = 8;
	private Mac mac_ = null;
	private Mac macIn_ = null;
	/**
	 * Zero means readPacket expects no MAC after the packet.
	 */
	private int macSize_ = 0;
	private InputStream in_ = null;
	private OutputStream out_ = null;
	private final Object readLock_ = new Object();
	/**
	 * Null means write sends clear text; otherwise encrypted bytes collect in baosOutput_ so the
	 * MAC can be appended before sending.
	 */
	private CipherOutputStream cout_ = null;

	/**
	 * Per-direction packet counters, advanced for every packet even in clear mode, so the MAC
	 * numbering already counts the clear packets once keys are set.
	 */
	private Uint32 outputSeqNum_ = new Uint32(0);
	private Uint32 inputSeqNum_ = new Uint32(0);
	
	private ByteArrayOutputStream baosClear_ = new ByteArrayOutputStream();
	private ByteArrayOutputStream baosCrypt_ = new ByteArrayOutputStream();
	private ByteArrayOutputStream baosOutput_ = new ByteArrayOutputStream();
	private byte[] workarrayIn_ = new byte[1024]; // grown as required
	private byte[] workarrayOut_ = new byte[1024]; // grown as required

	
	public Transport(InputStream in, OutputStream out) {
		in_ = in;
		out_ = out;
	}

	public int getBlockSize() {
		return blockSize_;
	}
	
	public boolean isConnected() {
		return connected_;
	}
	
	public boolean isTracing() {
		return tracing_;
	}
	
	public PayloadPkt read() throws IOException {
		return read(false);
	}
	
	/**
	 * Holds readLock_ for one packet at a time and skips IGNORE and DEBUG packets. useOverload
	 * only changes how USERAUTH_CHANGEREQ is decoded.
	 */
	public PayloadPkt read(boolean useOverload) throws IOException {
		PayloadPkt payloadPkt = null;
		MsgID msgID = null;
		do {
			synchronized (readLock_) {
				payloadPkt = readPacket(useOverload);
			}
			msgID = payloadPkt.getMsgID();
		} while (msgID == MsgID.IGNORE || msgID == MsgID.DEBUG);
		return payloadPkt;
	}
	
	/**
	 * A cipher that reports a block size below 8, such as a stream cipher reporting 0, still gives
	 * an 8-byte padding unit; a 16-byte block cipher gives 16.
	 */
	public synchronized void setCipherParms(
			Cipher encCipher, Cipher decCipher, Mac macGen, Mac macCheck) {
		decipher_ = decCipher;
		mac_ = macGen;
		macIn_ = macCheck;
		macSize_ = macCheck.getMacLength();
		blockSize_ = encCipher.getBlockSize();
		blockSize_ = blockSize_ > 8 ? blockSize_ : 8; // at least 8 bytes
		cout_ = new CipherOutputStream(baosOutput_, encCipher);
	}

	public boolean setTracing(boolean tracing) {
		boolean previous = tracing_;
		tracing_ = tracing;
		return previous;
	}

	/**
	 * Padding brings length field, padding byte, payload and padding to a multiple of the block
	 * size, with at least 8 padding bytes. Example: a 20-byte payload with block size 8 gives
	 * datasize 25, so padding is 8-1=7, raised to 15; packet_length is 36 and 40 bytes are sent.
	 */
	public synchronized OutputPkt write(OutputPkt packet) throws IOException {
		if (!connected_) {
			throw new IOException("Transport Connection closed");
		}
		byte[] payload = packet.toByteArray();
		int datasize = 4 + 1 + payload.length; // packet stuff besides padding
		int padding_length = blockSize_ - (datasize % blockSize_);
		if (padding_length < 8) {
			padding_length += blockSize_;
		}
		int packet_length = 1 + payload.length + padding_length;
		// Checked before sending so that the disconnect packet itself still goes out; the streams
		// are closed afterwards.
		connected_ = (payload[0] != DISCONNECT);
		
		// package the packet
		if (workarrayOut_.length < packet_length + 4) {
			workarrayOut_ = new byte[packet_length + 4];
		}
		
		random_.nextBytes(workarrayOut_);
		Uint32.toByteArray(packet_length, workarrayOut_, 0);
		workarrayOut_[4] = (byte)padding_length;
		System.arraycopy(payload, 0, workarrayOut_, 5, payload.length);
		
		// Now send it out
		byte[] mac = null;
		baosOutput_.reset();
		// Takes the value before the increment, so the first packet uses sequence number 0.
		Uint32 seqNum = outputSeqNum_.postIncrement();
		if (cout_ != null) {
			mac_.update(seqNum.toByteArray());
			mac_.update(workarrayOut_, 0, packet_length + 4);
			mac = mac_.doFinal();
			cout_.write(workarrayOut_, 0, packet_length + 4);
			cout_.flush(); // must flush to get valid baosOutput_
			// The MAC is appended to the ciphertext without being encrypted.
			baosOutput_.write(mac);
			out_.write(baosOutput_.toByteArray());
		} else {
			out_.write(workarrayOut_, 0, packet_length + 4);
		}
		out_.flush();
		
		// Now we are done with the output packet
		if (tracing_) {
			trace("Write Packet", packet_length, padding_length, packet.getMsgID(), 
					seqNum, payload, mac, packet);
		}	
		// After a disconnect is sent, both streams are closed and cout_ is dropped.
		if (!connected_) {
			out_.close();
			if (cout_ != null) {
				cout_.close();
			}
			in_.close();
			cout_ = null;
		}
		return packet;
	}

	private PayloadPkt readPacket(
			boolean useOverload) throws IOException {
		if (!connected_) {
			throw new IOException("Transport Connection closed");
		}
		InputStream cin = in_;  // start with clear text
		baosCrypt_.reset();
		baosClear_.reset();
		// get the packet into clear in ByteAccessStream
		if (decipher_ == null) {
			// don't know how much to read, read buffer length first 4 bytes
			int lengthRead = 0;
			while (lengthRead < 4) {
				int read = cin.read(workarrayIn_, lengthRead, 4 - lengthRead);
				if (read == -1) {
					throw new EOFException("Unexpected EOF on Read.");
				}
				lengthRead += read;
			}
			// The length field does not count its own 4 bytes. Growing the array keeps those 4
			// bytes so cin can parse the packet from its start.
			int buflen = (int)Uint32.longValue(workarrayIn_);
			if (buflen + 4 > workarrayIn_.length) {
				byte[] temparray = new byte[buflen + 4];
				System.arraycopy(workarrayIn_, 0, temparray, 0, 4);
				workarrayIn_ = temparray;
			}
			int bytesRead = 0;
			while (bytesRead < buflen) {
				// Body bytes land after the 4-byte header, giving cin the whole packet.
				int read = in_.read(workarrayIn_, bytesRead + 4, buflen - bytesRead);
				if (read == -1) {
					throw new EOFException("Unexpected EOF on Read.");
				}
				bytesRead += read;
			}
			cin = new ByteArrayInputStream(workarrayIn_, 0, buflen + 4);
		} else {
			// read one cipher block first to learn the packet length
			byte[] data = new byte[blockSize_];
			int blockRead = 0;
			while (blockRead < blockSize_) { // this is crypt
				int read = in_.read(data, blockRead, blockSize_ - blockRead);
				if (read == -1) {
					throw new EOFException("Unexpected EOF on Read.");
				}
				blockRead += read;
			}
			baosCrypt_.write(data); // save the encrypted data
			data = decipher_.update(data, 0, blockSize_);  // decrypt
			// The 4 bytes of the length field are added back. A length field above the int range
			// turns negative after the cast, and the range check rejects it.
			int buflen = (int)Uint32.longValue(data) + 4;
			if ((buflen < 0) || (buflen > 35000)) {
				throw new IOException("Buffer Length out of range: " + buflen);
			}
			// write to clear stream
			baosClear_.write(data, 0, blockSize_);
			// the rest of the data
			if (buflen > blockSize_) {
				// Only what follows the first block is still unread. Example: block 16 and buflen
				// 36 read 20 more bytes.
				buflen -= blockSize_;
				data = new byte[buflen];
				int bytesRead = 0;
				while (bytesRead < buflen) {
					int read = in_.read(data, bytesRead, buflen - bytesRead);
					if (read == -1) {
						throw new EOFException("Unexpected EOF on Read.");
					}
					bytesRead += read;
				}
				baosCrypt_.write(data); // save the encrypted data
				data = decipher_.update(data, 0, buflen);  // decrypt
				baosClear_.write(data, 0, buflen);
			}
			data = baosClear_.toByteArray();
			cin = new ByteArrayInputStream(data, 0, data.length);
			// Sequence number then clear packet, the same order write uses, so both sides compute
			// the MAC over the same bytes.
			macIn_.update(inputSeqNum_.toByteArray()); // the MAC covers the clear packet
			macIn_.update(data);
		}
		// Now the data is in clear in ByteArrayInputStream, cin

		// Interpret the packet; assume it's clear
		int packet_length = (int)Uint32.longValue(cin);
		int padding_length = cin.read();
		// Example: packet_length 36 and padding 15 leave a 20-byte payload.
		int payloadSize = packet_length - padding_length - 1;
		byte[] payload = new byte[payloadSize]; 
		cin.read(payload, 0, payloadSize);
		cin.skip(padding_length);
		
		byte[] mac = null;
		if (macSize_ > 0) {
			mac = new byte[macSize_];
			int macRead = 0;
			// The MAC follows the encrypted data on the raw stream. doFinal also resets macIn_ for
			// the next packet, and MessageDigest.isEqual takes the same time wherever the bytes
			// differ.
			while (macRead < macSize_) {
				int read = in_.read(mac, macRead, macSize_ - macRead);
				if (read == -1) {
					break;
				}
				macRead += read;
			}
			if (!MessageDigest.isEqual(mac, macIn_.doFinal())) {
				throw new IOException("MAC error on Read.");
			}
		}

		// Now we are done with the input packet
		
		Uint32 seqNum = inputSeqNum_.postIncrement(); // trace only
		MsgID msgID = MsgID.valueOf(payload[0]);
		PayloadPkt payloadPkt = null;
		// Every message ID without its own case is kept as an UnknownPkt. A received DISCONNECT
		// clears connected_, so the next read or write throws.
		switch (msgID) {
		case DISCONNECT: 
			payloadPkt = new DisconnectPkt(payload);
            connected_ = false;
            break;
        case IGNORE: 
			payloadPkt = new IgnorePkt(payload);
            break;
        case DEBUG: 
			payloadPkt = new DebugPkt(payload);
            break;
		case SERVICE_ACCEPT:
			payloadPkt = new ServiceAcceptPkt(payload);
			break;
		case KEXINIT:
			payloadPkt = new KexInitPkt(payload);
			break;
		case NEWKEYS:
			payloadPkt = new NewKeysPkt(payload);
			break;
		case KEXDH_REPLY:
			payloadPkt = new KexDHReplyPkt(payload);
			break;
		case USERAUTH_FAILURE:
			payloadPkt = new UserAuthFailurePkt(payload);
			break;
		case USERAUTH_SUCCESS:
			payloadPkt = new UserAuthSuccessPkt(payload);
			break;
		case USERAUTH_BANNER:
			payloadPkt = new UserAuthBannerPkt(payload);
			break;
        case USERAUTH_CHANGEREQ:
            // The same message ID is decoded as a public-key OK reply when the caller asks for the
            // overload.
            if (useOverload) {
				payloadPkt = new UserAuthPkOkPkt(payload);
            } else {
				payloadPkt = new UserAuthPasswdChangeReqPkt(payload);
            }
			break;
		case CHANNEL_OPEN_CONFIRMATION :
			payloadPkt = new ChannelOpenConfirmationPkt(payload);
			break;
		case CHANNEL_OPEN_FAILURE:
			payloadPkt = new ChannelOpenFailurePkt(payload);
			break;
		case CHANNEL_WINDOW_ADJUST:
			payloadPkt = new ChannelWindowAdjustPkt(payload);
			break;
		case CHANNEL_DATA:
			payloadPkt = new ChannelDataPkt(payload);
			break;
		case CHANNEL_EXTENDED_DATA:
			payloadPkt = new ChannelExtendedDataPkt(payload);
			break;
		case CHANNEL_EOF:
			payloadPkt = new ChannelEOFPkt(payload);
			break;
		case CHANNEL_CLOSE:
			payloadPkt = new ChannelClosePkt(payload);
			break;
		case CHANNEL_REQUEST:
			payloadPkt = ChannelRequestPkt.getInstance(payload);
			break;
		case CHANNEL_SUCCESS:
			payloadPkt = new ChannelSuccessPkt(payload);
			break;
		case CHANNEL_FAILURE:
			payloadPkt = new ChannelFailurePkt(payload);
			break;
        default:
			payloadPkt = new UnknownPkt(payload);
        }
		if (tracing_) {
			trace("Read Packet", packet_length, padding_length, msgID, seqNum, 
					payload, mac, payloadPkt);
		}
		return payloadPkt;
	}
	
	/**
	 * Logs the operation name through Trace, then prints the packet object and a dump of its
	 * lengths, sequence number, payload as characters and hex, and MAC to standard output.
	 */
	private void trace(String operation, int packetLength, int paddingLength, 
			MsgID msgID, Uint32 seqNum, byte[] payload, byte[] mac, 
			PayloadPkt payloadPkt) {
		String sep = "\n\t";
		StringBuilder builder = new StringBuilder();
		builder.append(" BinaryPacket: " + sep);
		builder.append("Packet Length: " + packetLength + sep);
		builder.append("Padding Length: " + paddingLength + sep);
		builder.append(msgID + sep);
		builder.append("Message Number: " + seqNum + sep);
		builder.append("Payload (chars): \n\t" + 
				Bytes.toCharString(payload, payload.length) + sep);
		builder.append("Payload (bytes): \n\t" + 
				Bytes.toHexString(payload, payload.length));
		if (mac != null) {
			builder.append(sep + "MAC: \n\t" + Bytes.toHexString(mac));
		}
		Trace.logInfo(operation);
		System.out.println("===================");
		System.out.println(payloadPkt);
		System.out.println(builder.toString());
		System.out.println("===================");
	}

}
