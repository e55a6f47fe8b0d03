package ssh;

import arch.MsgID;

import connect.ChannelClosePkt;
import connect.ChannelDataPkt;
import connect.ChannelExtendedDataPkt;
import connect.ChannelOpenConfirmationPkt;
import connect.ChannelOpenFailurePkt;
import connect.ChannelOpenPkt;
import connect.ChannelRequestPkt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import trans.PayloadPkt;

/**
 *
 * Runs a command on a session channel and gathers its output and exit status.
 *
 */
public
class CommandExecution
{
    private ByteArrayOutputStream stdout_ = new ByteArrayOutputStream();
    private ByteArrayOutputStream stderr_ = new ByteArrayOutputStream();
    private int exitStatus_ = -1;

    /**
     * Runs the command and returns once the server has closed the channel.
     * @param timeout - the read timeout in milliseconds from now on, or null to keep the
     * connection's.
     * @throws IOException if the channel can't be opened, the server refuses the command or the
     * connection fails.
     */
    public CommandExecution( Connection connection, String command, Integer timeout )
        throws IOException
    {
        int channel = openChannel( connection, "exec", command, timeout );

        PayloadPkt packet = connection.read();

        while( packet.getMsgID() != MsgID.CHANNEL_CLOSE )
        {
            switch( packet.getMsgID() )
            {
                case CHANNEL_DATA:
                    stdout_.writeBytes( ((ChannelDataPkt) packet).getData() );
                    break;

                case CHANNEL_EXTENDED_DATA:
                    ChannelExtendedDataPkt extended = (ChannelExtendedDataPkt) packet;

                    if( extended.getDataType() == 1 )
                    {
                        stderr_.writeBytes( extended.getData() );
                    }
                    break;

                case CHANNEL_REQUEST:
                    ChannelRequestPkt request = (ChannelRequestPkt) packet;

                    if( request.getRequestType().equals( "exit-status" ) )
                    {
                        exitStatus_ = request.getExitStatus();
                    }
                    break;

                default:
                    /* belongs to no step: pass it over */
            }

            packet = connection.read();
        }

        connection.write( new ChannelClosePkt( channel ) );
    }

    public
    int getExitStatus()
    {
        return exitStatus_;
    }

    public
    String getStdout()
    {
        return stdout_.toString( StandardCharsets.UTF_8 );
    }

    public
    String getStderr()
    {
        return stderr_.toString( StandardCharsets.UTF_8 );
    }

    /*
     * Opens a session channel and sends the request with want-reply.
     * Returns the server's number of the channel.
     */
    static
    int openChannel( Connection connection, String request, String argument, Integer timeout )
        throws IOException
    {
        if( timeout != null )
        {
            connection.setTimeout( timeout );
        }

        connection.write( new ChannelOpenPkt( connection.getChannelNumbers().next() ) );

        PayloadPkt packet = await( connection, MsgID.CHANNEL_OPEN_CONFIRMATION,
                                   MsgID.CHANNEL_OPEN_FAILURE );

        if( packet.getMsgID() == MsgID.CHANNEL_OPEN_FAILURE )
        {
            throw new IOException( "Channel open failed: " +
                                   ((ChannelOpenFailurePkt) packet).getDescription() );
        }

        int channel = ((ChannelOpenConfirmationPkt) packet).getSenderChannel();

        connection.write( new ChannelRequestPkt( channel, request, argument ) );

        if( await( connection, MsgID.CHANNEL_SUCCESS, MsgID.CHANNEL_FAILURE ).getMsgID()
            == MsgID.CHANNEL_FAILURE )
        {
            throw new IOException( "Channel request failed: " + request + " " + argument );
        }

        return channel;
    }

    /*
     * Reads until one of the two messages comes, passing over the packets of no step.
     */
    static
    PayloadPkt await( Connection connection, MsgID msgID, MsgID otherMsgID )
        throws IOException
    {
        PayloadPkt packet = connection.read();

        while( packet.getMsgID() != msgID && packet.getMsgID() != otherMsgID )
        {
            packet = connection.read();
        }

        return packet;
    }
}
