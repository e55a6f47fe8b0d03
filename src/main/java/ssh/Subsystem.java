package ssh;

import arch.MsgID;

import connect.ChannelClosePkt;
import connect.ChannelDataPkt;

import java.io.IOException;

import trans.PayloadPkt;

/**
 *
 * A subsystem, such as "sftp", on a session channel.
 *
 */
public
class Subsystem
{
    private Connection connection_;
    private int channel_;

    /**
     * @param timeout - the read timeout in milliseconds from now on, or null to keep the
     * connection's.
     * @throws IOException if the channel can't be opened or the server refuses the subsystem.
     */
    public Subsystem( Connection connection, String subsystemName, Integer timeout )
        throws IOException
    {
        connection_ = connection;
        channel_ = CommandExecution.openChannel( connection, "subsystem", subsystemName, timeout );
    }

    public
    void send( byte[] data )
        throws IOException
    {
        connection_.write( new ChannelDataPkt( channel_, data ) );
    }

    /**
     * Returns the next bytes that the subsystem sends, or null once the server closes the channel.
     */
    public
    byte[] receive()
        throws IOException
    {
        PayloadPkt packet = CommandExecution.await( connection_, MsgID.CHANNEL_DATA,
                                                    MsgID.CHANNEL_CLOSE );

        if( packet.getMsgID() == MsgID.CHANNEL_CLOSE )
        {
            return null;
        }

        return ((ChannelDataPkt) packet).getData();
    }

    public
    void close()
        throws IOException
    {
        connection_.write( new ChannelClosePkt( channel_ ) );
    }
}
