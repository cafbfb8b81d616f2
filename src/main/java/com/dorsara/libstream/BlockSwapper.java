package com.dorsara.libstream;

class BlockSwapper extends ByteTransform {
    @Override
    byte[] swapBlocks(byte[] input, int startOffset, int blockSize) {
        byte[] result = new byte[input.length];

        // Example: startOffset 2 and blockSize 16 copy 32 bytes unchanged, then bytes 32..39 and
        // 40..47 swap places, and the bytes behind them stay. The result keeps the input length.
        int blocksBytes = startOffset * blockSize;
        int smallBlockBytes = blocksBytes / 4;
        
        System.arraycopy(input, 0, result, 0, blocksBytes);
        System.arraycopy(input, blocksBytes, result, blocksBytes + smallBlockBytes, smallBlockBytes);
        System.arraycopy(input, blocksBytes + smallBlockBytes, result, blocksBytes, smallBlockBytes);
        System.arraycopy(input, blocksBytes + 2 * smallBlockBytes, result, blocksBytes + 2 * smallBlockBytes,
                input.length - blocksBytes - 2 * smallBlockBytes);
        
        return result;
    }
}
