package app.gps;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

import app.data.FixSource;
import app.data.PositionFix;

/**
 * Класс для подключения и чтения потока с портом указанным пользователем.
 *
 */
public final class StreamReader implements FixSource, Runnable
{
    private Thread thread; // процесс
    private int state; // состояние
    private boolean stopped; // флаг остановки
    private StreamConnection connection; // коннект
    private InputStream input; // поток входящих данных
    private NmeaParser buffer; // парсер NMEA
    private String url; // интернет адрес
    private byte[] chunk; // прочитанный буфер
    private Object lock ; // объект синхронизации
    private Thread previous; // предыдущий процесс
    
    /**
     * Создает экземпляр
     */   
    public StreamReader( String location )
    {
        this.thread = null;
        this.state = 0;
        this.stopped = true;
        this.buffer = new NmeaParser();
        this.url = null;
        this.chunk = null;
        this.lock = new Object();
        this.url = location;
        this.chunk = new byte[256];
    }
    
    /**
     * Runs the main loop of this reader. Attempts to establish a connection to the configured 
     * URL (if currently disconnected) and blocks while receiving GPS data. Automatically 
     * reconnects if the connection is lost. Pauses for 10 seconds if no connection is established.
     */
    public void run()
    {
        // Each pass either connects or waits, then reads until the stream ends, and always closes
        // before looping.
        while ( !this.stopped )
        {
            String target = this.url;
            int attempts = 3;

            if ( this.state != 1 && target != null && target.length() != 0 )
            {
                boolean success = false;
                // Waits 2 s before the first attempt, then makes up to 3 attempts 3 s apart.
                this.pause( 2000 );

                while ( true )
                {
                    try
                    {
                        this.closeConnection();
                        this.connection = (StreamConnection)Connector.open( target );
                        if ( this.connection != null )
                        {
                            this.input = ( (InputConnection)this.connection ).openInputStream();
                            if ( this.input != null )
                            {
                                this.state = 1;
                                success = true;
                                break;
                            }
                        }
                    }
                    catch ( IOException ex ) {}
                    catch ( SecurityException ex )
                    {
                        // A SecurityException ends the attempts at once without further retries.
                        break;
                    }

                    attempts--;
                    if ( attempts <= 0 || this.stopped )
                        break;

                    this.pause( 3000 );
                }

                if ( !success )
                    this.closeConnection();
            }

            // After a failed connection it waits 10 s; reset() can wake the wait early.
            if ( this.state == 0 )
                this.pause( 10000 );

            while ( !this.stopped && this.state == 1 )
            {
                try
                {
                        int read = this.input.read( this.chunk, 0, 256 );

                        // End of stream or a stop request ends the read loop. The connection is
                        // then closed and reopened on the next pass.
                        if ( -1 == read || this.stopped )
                            break;

                        // Only the first read bytes of the 256-byte chunk are passed to the
                        // parser.
                        this.buffer.feed( this.chunk, read );
                }
                catch ( IOException ex )
                {
                    break;
                }
            }

            this.closeConnection();
        }
    }
    
    /**
     * Возвращает текущее состояние
     * @return {@code int} the state: 0=disconnected, 1=connected
     */      
    public final int getStatus()
    {
        return this.state;
    }

    /**
     * Останавливает процесс
     */
    public final void start()
    {
        this.reset();
    }

    /**
     * Останавливает процесс
     */  
    public final void reset()
    {
        // stopped is set before notify so that a thread woken in pause sees it and leaves run.
        this.stopped = true;

        synchronized ( this.lock)
        {
            this.lock.notify();
        }

        this.closeConnection();
        this.previous = this.thread;
        this.thread = null;
    }

    /**
     * Запускает процесс с указанным уровнем приоритета
     */    
    public final void setMode( int priority )
    {
        // Ignored while already running. A priority outside 1..10 keeps the thread's default.
        if ( !this.stopped )
            return;

        if ( this.previous != null )
        {
            try
            {
                this.previous.join();
            }
            catch ( InterruptedException ex ) {}

            this.previous = null;
        }

        this.stopped = false;
        this.thread = new Thread( this );

        if ( priority > 0 && priority <= 10 )
            this.thread.setPriority( priority );

        this.thread.start();
    }

    /** 
     * Blocks the calling thread for the specified duration in milliseconds or until notified. 
     * Used primarily to pause between connection attempts or while disconnected.
     *
     * @param duration the number of milliseconds to wait
     */
    private void pause( int duration )
    {
        // Waits on lock so that reset() can end the pause at once.
        synchronized ( this.lock )
        {
            try
            {
                this.lock.wait( duration );
            }
            catch ( InterruptedException ex ) {}
        }
    }

    /**
     * Возвращает значение, полученное от парсера NMEA
     */ 
    public final int getSatellites()
    {
        return this.buffer.getFixCount();
    }

    /**
     * Передает данные парсера NMEA в указанный объект
     *
     * @param target the destination object to populate
     * @return {@code int} the value returned by the parser
     */ 
    public final int compareFix( PositionFix target )
    {
        return this.buffer.copyFix( target );
    }

    /**
     * Closes the current input stream and stream connection, resetting state to 0.
     * Ignores errors on either close silently.
     */
    private void closeConnection()
    {
        if ( this.input != null )
        {
            try
            {
                this.input.close();
            }
            catch ( IOException ex ) {}

            this.input = null;
        }

        if ( this.connection != null )
        {
            try
            {
                ( (Connection)this.connection ).close();
            }
            catch ( IOException ex ) {}

            this.connection = null;
        }

        // state returns to 0 after closing, so run reconnects on its next pass unless stopped.
        this.state = 0;
    }
}
