package codec;

final class ChunkDecoder extends BaseDecoder {

    @Override
    public void decode(DecodeReader src) {

        StringBuilder buffer = new StringBuilder();

        while (src.hasNext()) {

            char ch = src.next();
            src.position++;

            mapChar(ch, buffer);

            if (buffer.length() % 3 != 0) {
                continue;
            }

            flush(src, buffer);

            int space = DecodeTable.lookup(
                    src.current(), src.position, blockSize()
            );

            if (space != blockSize()) {
                src.reset(0);
                break;
            }
        }

        finish(src, buffer);
    }

    // Maps one input character to its value in the three-per-block set
    @Override
    int mapChar(char ch, StringBuilder sb) {

        switch (ch) {

            case '*':
                sb.append('\u0001');
                break;

            case ' ':
                sb.append('\u0003');
                break;

            case '>':
                sb.append('\u0002');
                break;

            case '\r':
                sb.append('\u0000');
                break;

            default:

                if (ch >= '0' && ch <= '9') {
                    sb.append((char) (ch - 44));
                } else if (ch >= 'A' && ch <= 'Z') {
                    sb.append((char) (ch - 51));
                } else {
                    DecodeTable.fail(ch);
                }
        }

        return 1;
    }

    @Override
    public int blockSize() {
        return 3;
    }

    @Override
    void finish(DecodeReader src, StringBuilder buffer) {

        src.trimTail();

        int lost = src.getSource().size() - src.size();
        int end = buffer.length();
        src.position -= end;

        if (src.remaining() > 1 || lost > 1 || src.remaining() != lost) {
            src.append('\u00fe');
        }

        if (src.bitsLeft() < 0) {
            src.reset(0);
        }
    }
}
