/*
 * Reads a hex-encoded TLV record and keeps the hex values of tags 42, 5F37 and 5F38, using the
 * same layout rules as CVC_CA. tlvparser first resets tag_5F38 to an empty string, then parses the
 * outer header and passes its value to parser_7F21. parser_7F21 assigns the three known tags and
 * steps over any others. Malformed hex or a truncated item surfaces as a RuntimeException wrapping
 * the original error.
 */
package fr.beldarel.service_smartvitale;

class CVC_CARD {
    private String tag_42;
    private String tag_5F37;
    private String tag_5F38;

    public void tlvparser(String data)
    {
        // A record without 5F38 therefore reads back as "" rather than a value from an earlier
        // call. tag_42 and tag_5F37 are not reset and keep any earlier value.
        tag_5F38 = "";
        try
        {
            int i = 2;
            // Low five bits all set in the first byte mean the tag continues into a second byte,
            // so the header is four hex characters instead of two.
            if ((Integer.parseInt(data.substring(0,2),16) & 0x1F) == 0x1F)
            {
                i += 2;
            }
            int dataSize = Integer.parseInt(data.substring(i, i + 2), 16);
            i += 2;
            // Longueur codée sur plusieurs octets
            if (dataSize > 0x7F)
            {
                // Example: length byte 81 followed by "C8" gives 0x81 - 0x80 = 1 length byte,
                // holding 200 bytes of value.
                int sizeLength = (dataSize - 0x80);
                dataSize = Integer.parseInt(data.substring(i, i + (sizeLength * 2)), 16);
                i += sizeLength * 2;
            }
            // Byte count times two gives the span of hex characters for the outer value.
            int TLVLength = dataSize * 2;
            parser_7F21(data.substring(i, i + TLVLength));
        }
        catch (NumberFormatException ex)
        {
            throw new RuntimeException("Error parsing number", ex);
        }
        catch (IndexOutOfBoundsException ex)
        {
            throw new RuntimeException("Error processing field", ex);
        }
    }
    private void parser_7F21(String data)
    {
        int cursor = 0;
        // The loop ends when the cursor reaches the end of the outer value. Items must tile it
        // exactly, or the last substring call throws.
        while (cursor < data.length())
        {
            String tag;
            try
            {
                tag = data.substring(cursor, cursor + 2);
                cursor += 2;
                // Two-byte tags such as 5F37 are recognised by the first byte 5F, whose low five
                // bits are all set.
                if ((Integer.parseInt(tag, 16) & 0x1F) == 0x1F)
                {
                    tag += data.substring(cursor, cursor + 2);
                    cursor += 2;
                }

                int dataSize = Integer.parseInt(data.substring(cursor,cursor + 2), 16);
                cursor += 2;
                // Longueur codée sur plusieurs octets
                if (dataSize > 0x7F)
                {
                    int sizeLength = dataSize - 0x80;
                    dataSize = Integer.parseInt(data.substring(cursor,cursor + (sizeLength * 2)), 16);
                    cursor += sizeLength * 2;
                }

                int realSize = dataSize * 2;
                String realData = data.substring(cursor,cursor + realSize);
                // Only these three tags are kept. A later duplicate replaces an earlier one.
                switch (tag)
                {
                    case "5F37":
                        this.tag_5F37 = realData;
                        break;
                    case "5F38":
                        this.tag_5F38 = realData;
                        break;
                    case "42":
                        this.tag_42 = realData;
                        break;
                }
                // The value's length equals realSize, so this moves the cursor to the next item's
                // tag.
                cursor += realData.length();

            }
            catch (NumberFormatException ex)
            {
                throw new RuntimeException("Error parsing number", ex);
            }
            catch (IndexOutOfBoundsException ex)
            {
                throw new RuntimeException("Error processing field", ex);
            }
        }
    }

    public String getTag_5F37() {
        return tag_5F37;
    }

    public void setTag_5F37(String tag_5F37) {
        this.tag_5F37 = tag_5F37;
    }

    public String getTag_5F38() {
        return tag_5F38;
    }

    public void setTag_5F38(String tag_5F38) {
        this.tag_5F38 = tag_5F38;
    }

    public String getTag_42() {
        return tag_42;
    }

    public void setTag_42(String tag_42) {
        this.tag_42 = tag_42;
    }
}
