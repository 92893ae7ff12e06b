package com.sun.pdfview.font;

/**
 * The fixed tables of the Compact Font Format (Adobe Technical Note 5176, appendices A to C): the
 * predefined Expert encoding and the Expert and ExpertSubset charsets. A string id (SID) below 391
 * names a standard string; those are the first names of {@link FontSupport}'s table, whose
 * StandardEncoding is also the predefined Standard encoding and the one seac refers to.
 */
final class CFFStandardStrings {

    /** The number of standard strings; SIDs from this value on index the String INDEX. */
    static final int COUNT = 391;

    /** The Expert encoding: the SID of each code 0 to 255, 0 (.notdef) when unassigned. */
    static final int[] EXPERT_ENCODING = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 1, 229, 230, 0, 231, 232, 233, 234, 235, 236, 237, 238, 13, 14, 15, 99, 239, 240, 241,
        242, 243, 244, 245, 246, 247, 248, 27, 28, 249, 250, 251, 252, 0, 253, 254, 255, 256, 257,
        0, 0, 0, 258, 0, 0, 259, 260, 261, 262, 0, 0, 263, 264, 265, 0, 266, 109, 110, 267, 268,
        269, 0, 270, 271, 272, 273, 274, 275, 276, 277, 278, 279, 280, 281, 282, 283, 284, 285, 286,
        287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300, 301, 302, 303, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 304, 305, 306, 0, 0, 307, 308, 309, 310, 311, 0, 312, 0, 0, 313, 0, 0, 314, 315, 0, 0,
        316, 317, 318, 0, 0, 0, 158, 155, 163, 319, 320, 321, 322, 323, 324, 325, 0, 0, 326, 150,
        164, 169, 327, 328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338, 339, 340, 341, 342,
        343, 344, 345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356, 357, 358, 359, 360,
        361, 362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372, 373, 374, 375, 376, 377, 378
    };

    /** The Expert charset: the SID of each glyph id, starting with .notdef. */
    static final int[] EXPERT_CHARSET = {
        0, 1, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 13, 14, 15, 99, 239, 240, 241, 242,
        243, 244, 245, 246, 247, 248, 27, 28, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258, 259,
        260, 261, 262, 263, 264, 265, 266, 109, 110, 267, 268, 269, 270, 271, 272, 273, 274, 275,
        276, 277, 278, 279, 280, 281, 282, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293,
        294, 295, 296, 297, 298, 299, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311,
        312, 313, 314, 315, 316, 317, 318, 158, 155, 163, 319, 320, 321, 322, 323, 324, 325, 326,
        150, 164, 169, 327, 328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338, 339, 340, 341,
        342, 343, 344, 345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356, 357, 358, 359,
        360, 361, 362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372, 373, 374, 375, 376, 377,
        378
    };

    /** The ExpertSubset charset: the SID of each glyph id, starting with .notdef. */
    static final int[] EXPERT_SUBSET_CHARSET = {
        0, 1, 231, 232, 235, 236, 237, 238, 13, 14, 15, 99, 239, 240, 241, 242, 243, 244, 245, 246,
        247, 248, 27, 28, 249, 250, 251, 253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264,
        265, 266, 109, 110, 267, 268, 269, 270, 272, 300, 301, 302, 305, 314, 315, 158, 155, 163,
        320, 321, 322, 323, 324, 325, 326, 150, 164, 169, 327, 328, 329, 330, 331, 332, 333, 334,
        335, 336, 337, 338, 339, 340, 341, 342, 343, 344, 345, 346
    };

    /**
     * Holds only static tables and lookups, so it is never instantiated.
     */
    private CFFStandardStrings() {
    }

    /** The standard string of a SID below {@link #COUNT}: the first names of FontSupport's table. */
    static String getName(int sid) {
        // No range check happens here, so callers must keep sid below COUNT. SIDs from COUNT on
        // name strings in the font's own String INDEX, not this table, and must be resolved there
        // instead.
        return FontSupport.getName(sid);
    }

    /** The glyph name StandardEncoding gives a code, or ".notdef". */
    static String getStandardEncodingName(int code) {
        // Codes outside 0 to 255 return ".notdef" without reading STANDARD_ENCODING, so a negative
        // code or one past a byte (such as 256) never indexes the table. Codes in range go through
        // the table's SID to FontSupport's name table.
        return code >= 0 && code < 256 ? FontSupport.getName(FontSupport.STANDARD_ENCODING[code]) : ".notdef";
    }
}
