/*
 * Parses small TI-TXT and Intel HEX texts through HexImage.fromStream and checks block addresses,
 * contents, segments and the memory map, then loads the bootstrap patch resources, each of which
 * must hold exactly one block.
 */
package de.elvirix.protocols;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HexImageTest {

	static HexImage read(String text) throws Exception {
		return HexImage.fromStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	void readsTiTxtImages() throws Exception {
		HexImage image = read("# test image\n@1100\n01 02 03 04\n05\n@F000\nAA BB\nq\n");
		assertEquals("test image", image.getComment());
		assertEquals(2, image.getCount());
		assertEquals(0x1100, image.getAddress(0));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, image.getBuffer(0));
		assertEquals(0xF000, image.getAddress(1));
		assertEquals(7, image.getTotalSize());
		// Each range runs from the block address to the address plus its length: 0x1100 plus 5
		// bytes ends at 01105.
		assertEquals("01100-01105, 0F000-0F002", image.getMemoryMap());
	}

	@Test
	void readsIntelHexWithSegmentAddress() throws Exception {
		HexImage image = read(":0400000001020304F2\n:020000021001EB\n:02FFF000AABBA5\n:00000001FF\n");
		assertEquals(2, image.getCount());
		assertEquals(0x0000, image.getAddress(0));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, image.getBuffer(0));
		assertEquals(0x1001, image.getSegment(1));
		// The segment record sets 0x1001, so offset 0xFFF0 maps to the linear address 0x1001 × 16
		// + 0xFFF0 = 0x20000.
		assertEquals(0x20000, image.getAddress(1));
		assertEquals(0x20000, HexImage.getLinearAddress(HexImage.getLongAddress(0x1001, 0xFFF0)));
	}

	@Test
	void shippedBootstrapPatchesAreValid() throws Exception {
		for (String name : new String[] { "bsl/Patch.txt", "bsl/BL_150S_14x.txt" }) {
			HexImage image = HexImage.fromStream(HexImageTest.class.getResourceAsStream(name));
			assertEquals(1, image.getCount(), name);
		}
	}
}
