/*
 * Turns Intel HEX text into address-tagged byte blocks, packs those blocks into a flat image
 * behind a 64-byte header, and computes a CRC-16 using the 0x1021 polynomial. parse reads one
 * record per line and checks its checksum. It collects data bytes into a growable Vector for the
 * current block, and closes that block on an end-of-file record or on an extended linear address
 * record that is not contiguous. createOTWPFormat takes parse's blocks, pads each one to whole
 * 16-byte lines and joins them, then writes a header whose CRC comes from calculateCRC16CCITT.
 * DataBlock carries start addresses and bytes between the two steps.
 */
package uk.ac.obtero.relate.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.apache.log4j.Logger;

public class IntelHexParser {
	private static Logger logger = Logger.getLogger(IntelHexParser.class);
	
	/**
	 * Returns null on a bad checksum, a malformed type 2 or 4 record, a data record ending below
	 * bytes already held, or record type 3 or 5. Lines without ':', types outside 0..5 and lines
	 * after the end-of-file record are skipped with a warning. Bad hex or a line shorter than its
	 * declared length throws an unchecked exception.
	 */
	public static DataBlock[] parse(InputStream in) throws IOException {
		Vector dataBlocks = new Vector();
		dataBlocks.add(new DataBlock());
		int curBlock = 0;
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line = reader.readLine();
		boolean endOfFileReached = false;
		// blockAddressOffset is the base set by type 2 (segment times 16) or type 4 (value times
		// 65536). inBlockOffset is the 16-bit address of the block's first data record.
		// lastAddress and lastLength keep the previous record for the contiguity test in type 4.
		int blockAddressOffset = 0;
		int inBlockOffset = 0;
		int lastAddress = 0;
		int lastLength = 0;
		Vector curData = new Vector();
		
		while (line != null) {
			if (endOfFileReached) {
				logger.warn("Found line after end of file record, ignoring " +
							"it: '" + line + "'");
				line = reader.readLine();
				continue;
			}
			
			if (! line.startsWith(":")) {
				logger.warn("Line does not start with ':', ignoring it: '" +
							line + "'");
				line = reader.readLine();
				continue;
			}
			
			// Record layout after ':' is length (2 hex digits), address (4), type (2), data (2 per
			// byte), then checksum (2).
			int fieldLength = Integer.parseInt(line.substring(1, 3), 16);
			if (fieldLength > 16) {
				logger.warn("Line is unusually long (" + fieldLength +
							" bytes), using it anyway");
			}
			int address = Integer.parseInt(line.substring(3, 7), 16);
			int type = Integer.parseInt(line.substring(7, 9), 16);
			
			if ((type < 0) || (type > 5)) {
				logger.warn("Unknown type '" + type + "', ignoring line");
				line = reader.readLine();
				continue;
			}
				
			byte[] lineData = new byte[fieldLength];
			int chkSum = 0;
			for (int i = 0; i < fieldLength; i++) {
				lineData[i] = (byte) (Integer.parseInt(line.substring(9 + i * 2,
																	  11 + i * 2), 16) & 255);
				// Bytes of 0x80 and above add as negative values, but only the low 8 bits of the
				// sum are used below, so the result is unaffected.
				chkSum += lineData[i];
			}
			
			chkSum += fieldLength;
			chkSum += (((address >> 8) & 255) + (address & 255));
			chkSum += type;
			
			// The checksum byte is the two's complement of the low byte of
			// the sum of all other bytes
			chkSum = -(chkSum & 255);
			// Example: a sum whose low byte is 0xA3 gives -163, then 93 (0x5D), and 0xA3 + 0x5D =
			// 0x100.
			if (chkSum < 0) {
				chkSum += 256;
			}
		
			int chkSumField = Integer.parseInt(line.substring(9 + fieldLength * 2,
															  11 + fieldLength * 2), 16);
			if (chkSumField != chkSum) {
				logger.error("Checksum does not match (computed " + chkSum +
							 ", expected " + chkSumField + "), aborting " +
							 "parsing");
				return null;
			}
	
			if (line.length() > 11 + fieldLength * 2) {
				logger.warn("Additional characters after checksum field, " +
							"ignoring them");
			}
			
			logger.debug("Successfully parsed line with address " + address +
						 ", type " + type);
	
			switch (type) {
				case 0:
					if (curData.size() == 0) {
						logger.debug("First data line in this block, setting " +
									 "in-block offset to " +
									 address);
						inBlockOffset = address;
					}
					
					// Distance from the block's start address to the current base. It is nonzero
					// only after a type 2 or contiguous type 4 record moves the base inside a
					// block. Example: a block opened at 0x10000 with a contiguous base of 0x20000
					// gives 0x10000.
					int relativeOffset = blockAddressOffset - ((DataBlock) dataBlocks.get(curBlock)).startAddress;
					
					logger.info("Storing " + fieldLength + " data bytes in " +
								"block " + curBlock + " at address " +
								(relativeOffset + address));
					// The index into curData is relativeOffset + address - inBlockOffset. Example:
					// with inBlockOffset 0x100, records at 0x100 and 0x110 (16 bytes each) fill
					// indexes 0..31. A record at 0x130 grows the size to 64 and leaves indexes
					// 32..47 null.
					if ((relativeOffset + address - inBlockOffset + fieldLength) < curData.size()) {
						logger.error("Encountered address that has already" +
									 " been set (or skipped). Aborting " +
									 "parsing.");
						return null;
					}
					if (fieldLength != 16) {
						logger.warn("Data line length is not 16 but " +
									fieldLength);
					}
					// The check above keeps the new size at least the current size, so this only
					// grows the Vector and pads any gap with nulls.
					curData.setSize(relativeOffset + address - inBlockOffset + fieldLength);
					for (int i = 0; i < fieldLength; i++) {
						curData.set(relativeOffset + address - inBlockOffset + i,
									new Byte(lineData[i]));
					}
					break;
					
				// Null gap entries become 0. Adding inBlockOffset makes startAddress the absolute
				// address of data[0].
				case 1:
					endOfFileReached = true;
					logger.info("Found end of file record");
					
					byte[] lastDataBlock = new byte[curData.size()];
					
					logger.debug("Storing last block with " + curData.size() +
								 " bytes");
					
					for (int i = 0; i < curData.size(); i++) {					
						if (curData.get(i) != null) {
							lastDataBlock[i] = ((Byte) curData.get(i)).byteValue();
						} else {
							lastDataBlock[i] = 0;
						}
					}
					
					((DataBlock) dataBlocks.get(curBlock)).data = lastDataBlock;
					((DataBlock) dataBlocks.get(curBlock)).startAddress += inBlockOffset;
					break;
					
				case 2:
					if (address != 0) {
						logger.error("Invalid line coding: extended segment " +
									 "address must have address field of 0, " +
									 "but is " + address + ". Aborting " +
									 "parsing");
						return null;
					}
					
					if (fieldLength != 2) {
						logger.error("Invalid line coding: extended segment " +
								     "address must have record field of 2 " +
								     "bytes, but is " + fieldLength + ". " +
								     "Aborting parsing");
						return null;
					}
					
					// The two data bytes are big-endian. Example: 0x12 0x00 gives segment 0x1200
					// and base 0x12000.
					int segmentOffset = ((lineData[0] & 255) << 8) + (lineData[1] & 255);
					blockAddressOffset = segmentOffset << 4;
					logger.info("Found extended segment address record, new " +
								"address offset is " + blockAddressOffset);
					break;
					
				case 4:
					if (address != 0) {
						logger.error("Invalid line coding: extended segment " +
									 "address must have address field of 0, " +
									 "but is " + address + ". Aborting " +
									 "parsing");
						return null;
					}
					
					if (fieldLength != 2) {
						logger.error("Invalid line coding: extended segment " +
								     "address must have record field of 2 " +
								     "bytes, but is " + fieldLength + ". " +
								     "Aborting parsing");
						return null;
					}
					
					int linearOffset = ((lineData[0] & 255) << 8) + (lineData[1] & 255);
					// Compares the new base with the end of the previous record under the old
					// base. Example: old base 0 with a last record at 0xFFF0 of length 16 ends at
					// 0x10000, so a linear value of 1 stays in the block, while a value of 2
					// (0x20000) opens a new one.
					if ((linearOffset << 16) > (blockAddressOffset + lastAddress + lastLength)) {
						blockAddressOffset = linearOffset << 16;
						logger.info("Found extended linear address record, " +
									"not continguous with last block, starting " +
									"new block at address "
									+ blockAddressOffset);
						// Setting new blocks works by first closing the old
						// block and opening a new one
						byte[] previousDataBlock = new byte[curData.size()];
						
						logger.debug("Storing last block with " + curData.size() +
									 " bytes");
						
						for (int i = 0; i < curData.size(); i++) {					
							if (curData.get(i) != null) {
								previousDataBlock[i] = ((Byte) curData.get(i)).byteValue();
							} else {
								previousDataBlock[i] = 0;
							}
						}
						
						((DataBlock) dataBlocks.get(curBlock)).data = previousDataBlock;
						((DataBlock) dataBlocks.get(curBlock)).startAddress += inBlockOffset;
						
						// The new block starts at the new base. Its inBlockOffset is set by its
						// first data record, because curData is empty again.
						dataBlocks.add(new DataBlock());
						curBlock++;
						((DataBlock) dataBlocks.get(curBlock)).startAddress += blockAddressOffset;
						curData = new Vector();
						
					} else {
						blockAddressOffset = linearOffset << 16;
						logger.info("Found extended linear address record " +
								"contiguous with same block, new address offset is "
								+ blockAddressOffset);
					}
					
					break;
					
				default:
					logger.error("This parser does currently not implement " +
								 "record type " + type + ". Aborting parsing.");
					return null;
			}
			
			// Type 2 and 4 records update these as well, with address 0 and length 2.
			lastAddress = address;
			lastLength = fieldLength;
			line = reader.readLine();
		}
		DataBlock[] ret = new DataBlock[dataBlocks.size()];
		for (int i = 0; i < dataBlocks.size(); i++) {
			ret[i] = (DataBlock) dataBlocks.get(i);
		}
		return ret;
	}
	
	/**
	 * Note that blocks starting at or beyond 60 KB are left out.
	 */
	public static byte[] createOTWPFormat(DataBlock[] blocks) {
		// Holds the header bytes first. The padded data is appended only after the header has been
		// padded to exactly 64 bytes.
		Vector blob = new Vector();
		
		DataBlock[] paddedBlocks = new DataBlock[blocks.length];
		int totalSize = 0;
		int numBlocks = 0;
		
		for (int i = 0; i < blocks.length; i++) {
			int curSize = 0;
			
			// Rounds up to whole 16-byte lines. Example: 40 bytes gives 48, and the 8 extra bytes
			// are filled with 0xFF below.
			if ((blocks[i].data.length % 16) == 0) {
				curSize = blocks[i].data.length;
			} else {
				curSize = (blocks[i].data.length / 16 + 1) * 16;
			}
			
			paddedBlocks[i] = new DataBlock();
			paddedBlocks[i].startAddress = blocks[i].startAddress;
			paddedBlocks[i].data = new byte[curSize];
			
			System.arraycopy(blocks[i].data, 0, paddedBlocks[i].data, 0, blocks[i].data.length);
			// Pad short blocks
			if ((blocks[i].data.length % 16) != 0) {
				int padSize = 16 - (blocks[i].data.length % 16); 
				logger.debug("Encountered short block, padding with " + padSize +
							 " Bytes");
				for (int j = 0; j < padSize; j++) {
					paddedBlocks[i].data[blocks[i].data.length + j] = (byte) 0xFF;
				}
			}
			
			// The block is already padded at this point, but it is not counted. Only the first
			// numBlocks entries of paddedBlocks are used afterwards.
			if (paddedBlocks[i].startAddress >= 61440) {
				// Start address at or beyond 60 KB - ignore this and all
				// following blocks
				break;
			}
			
			totalSize += curSize;
			numBlocks++;
		}
		
		byte[] toFlash = new byte[totalSize];
		int off = 0;
		for (int i = 0; i < numBlocks; i++) {
			System.arraycopy(paddedBlocks[i].data, 0, toFlash, off,
							 paddedBlocks[i].data.length);
			off += paddedBlocks[i].data.length;
		}
		
        // The CRC starts from 0 and covers only the joined padded data, not the header.
        short crcTotal = IntelHexParser.calculateCRC16CCITT(toFlash, 0, toFlash.length, (short) 0);
		// Add to preamble, not to data field
		blob.add(new Byte((byte) (crcTotal >> 8)));
		blob.add(new Byte((byte) (crcTotal & 0xFF)));
		logger.debug("CRC over whole firmware is " + crcTotal);
		
		
		// Length of all data, in lines of 16 Bytes
		blob.add(new Byte((byte) ((totalSize / 16 >> 8))));
		blob.add(new Byte((byte) (totalSize / 16 & 0xFF)));
		blob.add(new Byte((byte) numBlocks));
		
		logger.info("Whole firmware has " + totalSize + " B / " +
					(totalSize / 16) + " lines and consists of " +
					numBlocks + " blocks");

		for (int i = 0; i < numBlocks; i++) {
			// Four bytes per block: the low 16 bits of the start address (higher bits are lost in
			// the byte casts) and the line count. With the 5 bytes above, the header is 5 + 4 ×
			// numBlocks, which fits in 64 for up to 14 blocks, while 15 blocks give 65.
			blob.add(new Byte((byte) (paddedBlocks[i].startAddress >> 8)));
			blob.add(new Byte((byte) (paddedBlocks[i].startAddress & 0xFF)));
			blob.add(new Byte((byte) ((paddedBlocks[i].data.length / 16) >> 8)));
			blob.add(new Byte((byte) ((paddedBlocks[i].data.length / 16) & 0xFF)));
			
			logger.info("Block " + (i + 1) + ": starting at " +
						paddedBlocks[i].startAddress + " with " +
						paddedBlocks[i].data.length + " B / " +
						(paddedBlocks[i].data.length / 16) + " lines");
			
		}
		
		// Assume preamble is now SMALLER than 64 Bytes, padd it with zeros
		// so that actual data is starting from Byte 64 on
		while (blob.size() < 64) {
			blob.add(new Byte((byte)0));
		}
		// If preamble is BIGGER than 64 Bytes, refuse to continue
		if (blob.size() > 64) {
			logger.error("Preamble grew too big (" + blob.size() + " Bytes), " +
						 "can not continue");
			return null;
		}
		
		// Add all data to blob
		for (int i = 0; i < toFlash.length; i++) {
			blob.add(new Byte(toFlash[i]));
		}
		
		logger.info("Created OTWP format blob with " + blob.size() + " Bytes");
		
		byte[] ret = new byte[blob.size()];
		for (int i = 0; i < blob.size(); i++) {
			ret[i] = ((Byte) blob.get(i)).byteValue();
		}
		
		return ret;
	}
	
	/**
	 * Processes each byte most significant bit first, with no reflection and no final XOR. The
	 * caller supplies the start value, and createOTWPFormat passes 0.
	 */
	public static short calculateCRC16CCITT(byte[] bytes, int offset, int length,
											short startValue) {
		final int poly = 0x1021;
		short crc = startValue;
		
		for (int i = 0; i < length; i++) {
			byte b = bytes[i + offset];
		
			for (int j = 0; j < 8; j++) {
				// If the current top bit differs from the next input bit, the shifted register is
				// XORed with the polynomial. Shifting a short discards the old bit 15.
				boolean c15 = ((crc >> 15) & 1) == 1;
				boolean bit = (((b >> (7 - j)) & 1) == 1);
			
				crc <<= 1;
				if (c15 ^ bit)
					crc ^= poly;
			}
		}
		
		logger.debug("CRC16 computed to " + crc + "/0x" +
					 Integer.toHexString(crc));
		
		return crc;
	}
	
	/**
	 * Parses the file named by the first argument and discards the result, so only the log output
	 * shows what was parsed.
	 */
	public static void main(String[] args) throws IOException {
		File f = new File(args[0]);
		IntelHexParser.parse(new FileInputStream(f));
	}
	
	/**
	 * After parse closes a block, startAddress is the absolute address of data[0];
	 * createOTWPFormat reads both fields.
	 */
	public static class DataBlock {
		int startAddress = 0;
		byte[] data;
	}
}
