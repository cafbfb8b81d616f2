package com.dorsara.libstream;

/**
 * Rearranges the bytes of a buffer; BlockSwapper swaps two small blocks behind a run of whole blocks.
 */
abstract class ByteTransform {
    abstract byte[] swapBlocks(byte[] input, int startOffset, int blockSize);
}
