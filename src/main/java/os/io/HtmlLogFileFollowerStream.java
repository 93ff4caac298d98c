/*
 * Wraps a followed log file as an HTML fragment: a pre element titled with the file's path, then
 * the file's bytes with each angle bracket replaced by its character entity, then the closing tag.
 * A SequenceInputStream reads the three parts in turn, so the closing tag is only reached once the
 * follower stream reports end of input.
 */
package os.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HtmlLogFileFollowerStream
{
    public static InputStream
    open(final File logFile)
            throws IOException
    {
        List<InputStream> streams = new ArrayList<>();

        /*
         * Prefix
         */
        streams.add(new ByteArrayInputStream(
                ("<pre title=\""+logFile+
                "\" class=\"OSLogFileFollower\">").getBytes()));

        /*
         * Main
         */
        streams.add(new FileFollowerStream(logFile)
        {
            // Bytes of the entity tail still to be returned, with the position of the next one;
            // inEscape stays true while any remain.
            private byte escape[];
            private boolean inEscape;
            private int escapePos;

            @Override
            public int
            read()
                    throws IOException
            {
                int c;

                // Pending entity bytes are served before the file is read again, e.g. a '<' from
                // the file yields '&' on this call and 'l', 't', ';' on the next three.
                if (inEscape)
                {
                    c = escape[escapePos++];
                    inEscape = (escapePos < escape.length);
                }
                else
                {
                    c = super.read();
                    switch (c)
                    {
                        case '<':
                            escape = "lt;".getBytes();
                            inEscape = true;
                            escapePos = 0;
                            c = '&';
                            break;
                            
                        case '>':
                            escape = "gt;".getBytes();
                            inEscape = true;
                            escapePos = 0;
                            c = '&';
                            break;
                    }
                }
                
                return c;
            }
        });

        /*
         * Suffix
         */
        streams.add(new ByteArrayInputStream("</pre>\n".getBytes()));

        return new SequenceInputStream(Collections.enumeration(streams));
    }
}
