/*
 * Holds named int constants and int tables as static members only, with no methods and no instance
 * state. Every int constant is a compile-time constant between 0 and 123, and many share a value.
 * Each table is an int array built once when the class initializes and then shared by every
 * reader. Every non-empty table lists its values in strictly ascending order; four tables are
 * empty, and several repeat or overlap others. Nothing in the class links a particular constant to
 * a particular table, so callers decide how the two are paired.
 */
package app.download;

// Integer index constants and tables of attribute resource ids.
public final class ResourceIds3  {
    /**
     * Each int field here is static, final, primitive and set from a literal, which makes it a
     * compile-time constant. The compiler copies its value into every class that reads it, so a
     * changed value reaches a caller only when that caller is recompiled. The class is final but
     * declares no constructor, so the implicit public no-argument constructor still exists; an
     * instance would carry no state of its own.
     */
    public static final int CONST_INT_001 = 0;
    public static final int CONST_INT_002 = 2;
    /**
     * Holds 0, the same value as CONST_INT_001 and many later names such as CONST_INT_007.
     * Comparing a value against these names cannot tell them apart. A switch that used two of them
     * as case labels would not compile, because the labels would be duplicates.
     */
    public static final int CONST_INT_003 = 0;
    /**
     * As a worked index, 19 read from CONST_ARRAY_01 yields 2130969263. That table has 29 entries,
     * so its valid indices are 0 to 28. Read from a two-entry table such as CONST_ARRAY_06, the
     * same 19 throws ArrayIndexOutOfBoundsException.
     */
    public static final int CONST_INT_004 = 19;
    public static final int CONST_INT_005 = 1;
    public static final int CONST_INT_006 = 2;
    public static final int CONST_INT_007 = 0;
    public static final int CONST_INT_008 = 1;
    public static final int CONST_INT_009 = 0;
    public static final int CONST_INT_010 = 1;
    public static final int CONST_INT_011 = 4;
    public static final int CONST_INT_012 = 5;
    public static final int CONST_INT_013 = 3;
    public static final int CONST_INT_014 = 18;
    public static final int CONST_INT_015 = 1;
    public static final int CONST_INT_016 = 9;
    public static final int CONST_INT_017 = 0;
    public static final int CONST_INT_018 = 1;
    public static final int CONST_INT_019 = 2;
    public static final int CONST_INT_020 = 11;
    public static final int CONST_INT_021 = 1;
    public static final int CONST_INT_022 = 6;
    public static final int CONST_INT_023 = 5;
    public static final int CONST_INT_024 = 17;
    public static final int CONST_INT_025 = 18;
    public static final int CONST_INT_026 = 9;
    public static final int CONST_INT_027 = 12;
    public static final int CONST_INT_028 = 13;
    public static final int CONST_INT_029 = 11;
    public static final int CONST_INT_030 = 16;
    public static final int CONST_INT_031 = 14;
    public static final int CONST_INT_032 = 15;
    public static final int CONST_INT_033 = 7;
    public static final int CONST_INT_034 = 5;
    /**
     * The value 45 already lies past the end of CONST_ARRAY_01, whose last index is 28. It does
     * fit inside CONST_ARRAY_20: that table holds 2130969149 at index 36 and counts up by one per
     * slot, so index 45 holds 2130969158. Whether an index is valid depends entirely on the table
     * it is applied to.
     */
    public static final int CONST_INT_035 = 45;
    public static final int CONST_INT_036 = 6;
    public static final int CONST_INT_037 = 9;
    public static final int CONST_INT_038 = 49;
    public static final int CONST_INT_039 = 10;
    public static final int CONST_INT_040 = 48;
    public static final int CONST_INT_041 = 8;
    public static final int CONST_INT_042 = 4;
    public static final int CONST_INT_043 = 3;
    public static final int CONST_INT_044 = 39;
    public static final int CONST_INT_045 = 2;
    public static final int CONST_INT_046 = 32;
    public static final int CONST_INT_047 = 31;
    public static final int CONST_INT_048 = 0;
    public static final int CONST_INT_049 = 34;
    public static final int CONST_INT_050 = 0;
    public static final int CONST_INT_051 = 1;
    public static final int CONST_INT_052 = 4;
    /**
     * Like every int constant in the class, this one is non-negative, and the values run from 0 up
     * to 123. Each is therefore a legal array index in form. The only way a lookup with it can
     * fail is a table that is too short.
     */
    public static final int CONST_INT_053 = 64;
    public static final int CONST_INT_054 = 1;
    public static final int CONST_INT_055 = 3;
    public static final int CONST_INT_056 = 66;
    public static final int CONST_INT_057 = 0;
    public static final int CONST_INT_058 = 56;
    public static final int CONST_INT_059 = 3;
    public static final int CONST_INT_060 = 11;
    public static final int CONST_INT_061 = 53;
    public static final int CONST_INT_062 = 52;
    public static final int CONST_INT_063 = 2;
    public static final int CONST_INT_064 = 3;
    public static final int CONST_INT_065 = 55;
    public static final int CONST_INT_066 = 0;
    public static final int CONST_INT_067 = 1;
    public static final int CONST_INT_068 = 7;
    public static final int CONST_INT_069 = 6;
    public static final int CONST_INT_070 = 9;
    public static final int CONST_INT_071 = 10;
    public static final int CONST_INT_072 = 8;
    public static final int CONST_INT_073 = 2;
    public static final int CONST_INT_074 = 3;
    public static final int CONST_INT_075 = 0;
    public static final int CONST_INT_076 = 1;
    public static final int CONST_INT_077 = 1;
    public static final int CONST_INT_078 = 5;
    public static final int CONST_INT_079 = 4;
    public static final int CONST_INT_080 = 3;
    public static final int CONST_INT_081 = 4;
    public static final int CONST_INT_082 = 3;
    public static final int CONST_INT_083 = 4;
    public static final int CONST_INT_084 = 0;
    public static final int CONST_INT_085 = 10;
    public static final int CONST_INT_086 = 1;
    public static final int CONST_INT_087 = 2;
    public static final int CONST_INT_088 = 0;
    public static final int CONST_INT_089 = 71;
    public static final int CONST_INT_090 = 6;
    public static final int CONST_INT_091 = 7;
    public static final int CONST_INT_092 = 4;
    public static final int CONST_INT_093 = 7;
    public static final int CONST_INT_094 = 5;
    public static final int CONST_INT_095 = 8;
    public static final int CONST_INT_096 = 9;
    public static final int CONST_INT_097 = 9;
    public static final int CONST_INT_098 = 5;
    public static final int CONST_INT_099 = 5;
    /**
     * The value 0 names the first slot and is valid for every non-empty table. Even index 0 throws
     * ArrayIndexOutOfBoundsException on the empty tables CONST_ARRAY_04, CONST_ARRAY_35,
     * CONST_ARRAY_36 and CONST_ARRAY_37.
     */
    public static final int CONST_INT_100 = 0;
    public static final int CONST_INT_101 = 4;
    public static final int CONST_INT_102 = 13;
    public static final int CONST_INT_103 = 14;
    public static final int CONST_INT_104 = 1;
    public static final int CONST_INT_105 = 9;
    public static final int CONST_INT_106 = 7;
    public static final int CONST_INT_107 = 8;
    public static final int CONST_INT_108 = 12;
    public static final int CONST_INT_109 = 10;
    public static final int CONST_INT_110 = 11;
    public static final int CONST_INT_111 = 3;
    public static final int CONST_INT_112 = 4;
    public static final int CONST_INT_113 = 0;
    public static final int CONST_INT_114 = 2;
    public static final int CONST_INT_115 = 6;
    public static final int CONST_INT_116 = 5;
    public static final int CONST_INT_117 = 6;
    public static final int CONST_INT_118 = 1;
    public static final int CONST_INT_119 = 7;
    public static final int CONST_INT_120 = 6;
    public static final int CONST_INT_121 = 0;
    public static final int CONST_INT_122 = 0;
    public static final int CONST_INT_123 = 1;
    public static final int CONST_INT_124 = 5;
    public static final int CONST_INT_125 = 7;
    public static final int CONST_INT_126 = 0;
    /**
     * Name suffixes follow declaration order, not value order. Here 0 is followed by 24, 20, 17
     * and 19, so a name's number says nothing about its value or about the values of its
     * neighbours.
     */
    public static final int CONST_INT_127 = 24;
    public static final int CONST_INT_128 = 20;
    public static final int CONST_INT_129 = 17;
    public static final int CONST_INT_130 = 19;
    public static final int CONST_INT_131 = 15;
    public static final int CONST_INT_132 = 8;
    public static final int CONST_INT_133 = 9;
    public static final int CONST_INT_134 = 4;
    public static final int CONST_INT_135 = 3;
    public static final int CONST_INT_136 = 6;
    public static final int CONST_INT_137 = 5;
    public static final int CONST_INT_138 = 22;
    public static final int CONST_INT_139 = 10;
    public static final int CONST_INT_140 = 4;
    public static final int CONST_INT_141 = 2;
    public static final int CONST_INT_142 = 5;
    public static final int CONST_INT_143 = 10;
    public static final int CONST_INT_144 = 11;
    public static final int CONST_INT_145 = 10;
    public static final int CONST_INT_146 = 9;
    public static final int CONST_INT_147 = 13;
    public static final int CONST_INT_148 = 18;
    public static final int CONST_INT_149 = 13;
    public static final int CONST_INT_150 = 12;
    public static final int CONST_INT_151 = 6;
    public static final int CONST_INT_152 = 11;
    public static final int CONST_INT_153 = 9;
    public static final int CONST_INT_154 = 11;
    public static final int CONST_INT_155 = 13;
    public static final int CONST_INT_156 = 8;
    public static final int CONST_INT_157 = 3;
    public static final int CONST_INT_158 = 7;
    public static final int CONST_INT_159 = 5;
    public static final int CONST_INT_160 = 8;
    public static final int CONST_INT_161 = 3;
    public static final int CONST_INT_162 = 6;
    public static final int CONST_INT_163 = 0;
    public static final int CONST_INT_164 = 1;
    public static final int CONST_INT_165 = 14;
    public static final int CONST_INT_166 = 17;
    public static final int CONST_INT_167 = 15;
    public static final int CONST_INT_168 = 12;
    public static final int CONST_INT_169 = 1;
    public static final int CONST_INT_170 = 2;
    public static final int CONST_INT_171 = 8;
    public static final int CONST_INT_172 = 10;
    public static final int CONST_INT_173 = 43;
    public static final int CONST_INT_174 = 44;
    public static final int CONST_INT_175 = 40;
    public static final int CONST_INT_176 = 2;
    public static final int CONST_INT_177 = 68;
    public static final int CONST_INT_178 = 69;
    public static final int CONST_INT_179 = 8;
    public static final int CONST_INT_180 = 3;
    public static final int CONST_INT_181 = 3;
    public static final int CONST_INT_182 = 6;
    public static final int CONST_INT_183 = 2;
    public static final int CONST_INT_184 = 4;
    public static final int CONST_INT_185 = 5;
    public static final int CONST_INT_186 = 1;
    public static final int CONST_INT_187 = 4;
    public static final int CONST_INT_188 = 0;
    public static final int CONST_INT_189 = 6;
    public static final int CONST_INT_190 = 1;
    public static final int CONST_INT_191 = 12;
    public static final int CONST_INT_192 = 15;
    public static final int CONST_INT_193 = 0;
    public static final int CONST_INT_194 = 12;
    public static final int CONST_INT_195 = 5;
    public static final int CONST_INT_196 = 7;
    public static final int CONST_INT_197 = 3;
    public static final int CONST_INT_198 = 5;
    public static final int CONST_INT_199 = 8;
    public static final int CONST_INT_200 = 6;
    public static final int CONST_INT_201 = 1;
    public static final int CONST_INT_202 = 10;
    public static final int CONST_INT_203 = 2;
    public static final int CONST_INT_204 = 0;
    public static final int CONST_INT_205 = 3;
    public static final int CONST_INT_206 = 4;
    public static final int CONST_INT_207 = 5;
    public static final int CONST_INT_208 = 6;
    public static final int CONST_INT_209 = 4;
    public static final int CONST_INT_210 = 18;
    public static final int CONST_INT_211 = 9;
    public static final int CONST_INT_212 = 10;
    public static final int CONST_INT_213 = 7;
    public static final int CONST_INT_214 = 14;
    public static final int CONST_INT_215 = 8;
    public static final int CONST_INT_216 = 2;
    public static final int CONST_INT_217 = 3;
    public static final int CONST_INT_218 = 16;
    public static final int CONST_INT_219 = 6;
    public static final int CONST_INT_220 = 29;
    public static final int CONST_INT_221 = 9;
    public static final int CONST_INT_222 = 30;
    public static final int CONST_INT_223 = 4;
    public static final int CONST_INT_224 = 26;
    public static final int CONST_INT_225 = 28;
    public static final int CONST_INT_226 = 6;
    public static final int CONST_INT_227 = 21;
    public static final int CONST_INT_228 = 22;
    public static final int CONST_INT_229 = 20;
    public static final int CONST_INT_230 = 25;
    public static final int CONST_INT_231 = 23;
    public static final int CONST_INT_232 = 24;
    public static final int CONST_INT_233 = 16;
    public static final int CONST_INT_234 = 14;
    public static final int CONST_INT_235 = 7;
    public static final int CONST_INT_236 = 15;
    public static final int CONST_INT_237 = 18;
    public static final int CONST_INT_238 = 19;
    public static final int CONST_INT_239 = 4;
    public static final int CONST_INT_240 = 17;
    public static final int CONST_INT_241 = 13;
    public static final int CONST_INT_242 = 8;
    public static final int CONST_INT_243 = 5;
    public static final int CONST_INT_244 = 7;
    public static final int CONST_INT_245 = 63;
    public static final int CONST_INT_246 = 0;
    public static final int CONST_INT_247 = 66;
    public static final int CONST_INT_248 = 2;
    public static final int CONST_INT_249 = 67;
    public static final int CONST_INT_250 = 64;
    public static final int CONST_INT_251 = 20;
    public static final int CONST_INT_252 = 65;
    public static final int CONST_INT_253 = 57;
    public static final int CONST_INT_254 = 58;
    public static final int CONST_INT_255 = 61;
    public static final int CONST_INT_256 = 62;
    public static final int CONST_INT_257 = 59;
    public static final int CONST_INT_258 = 60;
    public static final int CONST_INT_259 = 54;
    public static final int CONST_INT_260 = 13;
    public static final int CONST_INT_261 = 33;
    public static final int CONST_INT_262 = 35;
    public static final int CONST_INT_263 = 55;
    public static final int CONST_INT_264 = 20;
    public static final int CONST_INT_265 = 56;
    public static final int CONST_INT_266 = 31;
    public static final int CONST_INT_267 = 32;
    public static final int CONST_INT_268 = 10;
    public static final int CONST_INT_269 = 8;
    public static final int CONST_INT_270 = 80;
    public static final int CONST_INT_271 = 81;
    public static final int CONST_INT_272 = 4;
    public static final int CONST_INT_273 = 84;
    public static final int CONST_INT_274 = 85;
    public static final int CONST_INT_275 = 7;
    public static final int CONST_INT_276 = 82;
    public static final int CONST_INT_277 = 83;
    public static final int CONST_INT_278 = 76;
    public static final int CONST_INT_279 = 75;
    public static final int CONST_INT_280 = 78;
    public static final int CONST_INT_281 = 79;
    public static final int CONST_INT_282 = 77;
    public static final int CONST_INT_283 = 71;
    public static final int CONST_INT_284 = 41;
    public static final int CONST_INT_285 = 72;
    public static final int CONST_INT_286 = 69;
    public static final int CONST_INT_287 = 70;
    public static final int CONST_INT_288 = 46;
    public static final int CONST_INT_289 = 74;
    public static final int CONST_INT_290 = 73;
    public static final int CONST_INT_291 = 68;
    public static final int CONST_INT_292 = 38;
    public static final int CONST_INT_293 = 9;
    /**
     * From about here the values climb into the 90s and past 100 (99, 97, 102, 104 and so on).
     * Indices this large fit only the longest tables, such as the 124-entry CONST_ARRAY_20. On
     * every short table they throw.
     */
    public static final int CONST_INT_294 = 99;
    public static final int CONST_INT_295 = 26;
    public static final int CONST_INT_296 = 97;
    public static final int CONST_INT_297 = 30;
    public static final int CONST_INT_298 = 98;
    public static final int CONST_INT_299 = 102;
    public static final int CONST_INT_300 = 33;
    public static final int CONST_INT_301 = 104;
    public static final int CONST_INT_302 = 100;
    public static final int CONST_INT_303 = 101;
    public static final int CONST_INT_304 = 92;
    public static final int CONST_INT_305 = 93;
    public static final int CONST_INT_306 = 95;
    public static final int CONST_INT_307 = 96;
    public static final int CONST_INT_308 = 94;
    public static final int CONST_INT_309 = 25;
    public static final int CONST_INT_310 = 88;
    public static final int CONST_INT_311 = 89;
    public static final int CONST_INT_312 = 86;
    public static final int CONST_INT_313 = 62;
    public static final int CONST_INT_314 = 87;
    public static final int CONST_INT_315 = 90;
    public static final int CONST_INT_316 = 91;
    public static final int CONST_INT_317 = 67;
    public static final int CONST_INT_318 = 10;
    public static final int CONST_INT_319 = 121;
    public static final int CONST_INT_320 = 60;
    public static final int CONST_INT_321 = 122;
    public static final int CONST_INT_322 = 51;
    public static final int CONST_INT_323 = 119;
    public static final int CONST_INT_324 = 120;
    public static final int CONST_INT_325 = 54;
    public static final int CONST_INT_326 = 0;
    public static final int CONST_INT_327 = 1;
    /**
     * 123 is the largest value of any int constant in the class. CONST_ARRAY_20 has exactly 124
     * entries, so 123 is its last valid index and yields its final value, 2130970038. On any table
     * with 123 or fewer entries this value throws.
     */
    public static final int CONST_INT_328 = 123;
    public static final int CONST_INT_329 = 114;
    public static final int CONST_INT_330 = 112;
    public static final int CONST_INT_331 = 113;
    public static final int CONST_INT_332 = 118;
    public static final int CONST_INT_333 = 116;
    public static final int CONST_INT_334 = 50;
    public static final int CONST_INT_335 = 117;
    public static final int CONST_INT_336 = 107;
    public static final int CONST_INT_337 = 108;
    public static final int CONST_INT_338 = 0;
    public static final int CONST_INT_339 = 106;
    public static final int CONST_INT_340 = 111;
    public static final int CONST_INT_341 = 109;
    public static final int CONST_INT_342 = 2;
    public static final int CONST_INT_343 = 11;
    public static final int CONST_INT_344 = 4;
    public static final int CONST_INT_345 = 4;
    public static final int CONST_INT_346 = 2;
    public static final int CONST_INT_347 = 5;
    public static final int CONST_INT_348 = 3;
    public static final int CONST_INT_349 = 35;
    public static final int CONST_INT_350 = 36;
    public static final int CONST_INT_351 = 33;
    public static final int CONST_INT_352 = 34;
    public static final int CONST_INT_353 = 37;
    public static final int CONST_INT_354 = 38;
    public static final int CONST_INT_355 = 26;
    public static final int CONST_INT_356 = 27;
    public static final int CONST_INT_357 = 25;
    public static final int CONST_INT_358 = 3;
    public static final int CONST_INT_359 = 31;
    public static final int CONST_INT_360 = 32;
    public static final int CONST_INT_361 = 29;
    public static final int CONST_INT_362 = 30;
    public static final int CONST_INT_363 = 18;
    public static final int CONST_INT_364 = 19;
    public static final int CONST_INT_365 = 2;
    public static final int CONST_INT_366 = 12;
    public static final int CONST_INT_367 = 16;
    public static final int CONST_INT_368 = 7;
    public static final int CONST_INT_369 = 17;
    public static final int CONST_INT_370 = 3;
    public static final int CONST_INT_371 = 14;
    public static final int CONST_INT_372 = 15;
    public static final int CONST_INT_373 = 4;
    public static final int CONST_INT_374 = 53;
    public static final int CONST_INT_375 = 54;
    public static final int CONST_INT_376 = 52;
    public static final int CONST_INT_377 = 57;
    public static final int CONST_INT_378 = 55;
    public static final int CONST_INT_379 = 56;
    public static final int CONST_INT_380 = 48;
    public static final int CONST_INT_381 = 46;
    public static final int CONST_INT_382 = 2;
    public static final int CONST_INT_383 = 47;
    public static final int CONST_INT_384 = 50;
    public static final int CONST_INT_385 = 51;
    public static final int CONST_INT_386 = 0;
    public static final int CONST_INT_387 = 49;
    public static final int CONST_INT_388 = 45;
    public static final int CONST_INT_389 = 44;
    public static final int CONST_INT_390 = 1;
    public static final int CONST_INT_391 = 13;
    public static final int CONST_INT_392 = 39;
    public static final int CONST_INT_393 = 12;
    public static final int CONST_INT_394 = 42;
    public static final int CONST_INT_395 = 13;
    public static final int CONST_INT_396 = 43;
    public static final int CONST_INT_397 = 40;
    public static final int CONST_INT_398 = 11;
    public static final int CONST_INT_399 = 41;
    public static final int CONST_INT_400 = 72;
    public static final int CONST_INT_401 = 73;
    public static final int CONST_INT_402 = 76;
    public static final int CONST_INT_403 = 77;
    public static final int CONST_INT_404 = 74;
    public static final int CONST_INT_405 = 75;
    public static final int CONST_INT_406 = 68;
    public static final int CONST_INT_407 = 9;
    public static final int CONST_INT_408 = 66;
    public static final int CONST_INT_409 = 67;
    public static final int CONST_INT_410 = 70;
    public static final int CONST_INT_411 = 10;
    public static final int CONST_INT_412 = 71;
    public static final int CONST_INT_413 = 64;
    public static final int CONST_INT_414 = 65;
    public static final int CONST_INT_415 = 8;
    public static final int CONST_INT_416 = 15;
    public static final int CONST_INT_417 = 58;
    public static final int CONST_INT_418 = 22;
    public static final int CONST_INT_419 = 59;
    public static final int CONST_INT_420 = 23;
    public static final int CONST_INT_421 = 62;
    public static final int CONST_INT_422 = 63;
    public static final int CONST_INT_423 = 60;
    public static final int CONST_INT_424 = 61;
    public static final int CONST_INT_425 = 86;
    public static final int CONST_INT_426 = 85;
    public static final int CONST_INT_427 = 88;
    public static final int CONST_INT_428 = 89;
    public static final int CONST_INT_429 = 87;
    public static final int CONST_INT_430 = 81;
    public static final int CONST_INT_431 = 16;
    public static final int CONST_INT_432 = 82;
    public static final int CONST_INT_433 = 79;
    public static final int CONST_INT_434 = 80;
    public static final int CONST_INT_435 = 18;
    public static final int CONST_INT_436 = 84;
    public static final int CONST_INT_437 = 83;
    public static final int CONST_INT_438 = 78;
    public static final int CONST_INT_439 = 14;
    public static final int CONST_INT_440 = 16;
    public static final int CONST_INT_441 = 92;
    public static final int CONST_INT_442 = 93;
    public static final int CONST_INT_443 = 2;
    public static final int CONST_INT_444 = 90;
    public static final int CONST_INT_445 = 91;
    public static final int CONST_INT_446 = 5;
    public static final int CONST_INT_447 = 95;
    public static final int CONST_INT_448 = 96;
    public static final int CONST_INT_449 = 94;
    public static final int CONST_INT_450 = 111;
    public static final int CONST_INT_451 = 109;
    public static final int CONST_INT_452 = 110;
    public static final int CONST_INT_453 = 114;
    public static final int CONST_INT_454 = 112;
    public static final int CONST_INT_455 = 83;
    public static final int CONST_INT_456 = 113;
    public static final int CONST_INT_457 = 105;
    public static final int CONST_INT_458 = 106;
    public static final int CONST_INT_459 = 6;
    public static final int CONST_INT_460 = 104;
    public static final int CONST_INT_461 = 108;
    public static final int CONST_INT_462 = 107;
    public static final int CONST_INT_463 = 69;
    public static final int CONST_INT_464 = 17;
    public static final int CONST_INT_465 = 103;
    public static final int CONST_INT_466 = 99;
    public static final int CONST_INT_467 = 105;
    public static final int CONST_INT_468 = 100;
    public static final int CONST_INT_469 = 97;
    public static final int CONST_INT_470 = 3;
    public static final int CONST_INT_471 = 98;
    public static final int CONST_INT_472 = 101;
    public static final int CONST_INT_473 = 102;
    public static final int CONST_INT_474 = 5;
    public static final int CONST_INT_475 = 6;
    public static final int CONST_INT_476 = 3;
    public static final int CONST_INT_477 = 4;
    public static final int CONST_INT_478 = 13;
    public static final int CONST_INT_479 = 7;
    public static final int CONST_INT_480 = 8;
    /**
     * CONST_INT_481 and CONST_INT_482 both hold 0 on adjacent lines. Each is inlined as a separate
     * literal, so editing one leaves code that reads the other unaffected.
     */
    public static final int CONST_INT_481 = 0;
    public static final int CONST_INT_482 = 0;
    public static final int CONST_INT_483 = 1;
    public static final int CONST_INT_484 = 2;
    public static final int CONST_INT_485 = 18;
    public static final int CONST_INT_486 = 0;
    public static final int CONST_INT_487 = 8;
    public static final int CONST_INT_488 = 1;
    public static final int CONST_INT_489 = 7;
    public static final int CONST_INT_490 = 1;
    public static final int CONST_INT_491 = 2;
    public static final int CONST_INT_492 = 9;
    public static final int CONST_INT_493 = 0;
    public static final int CONST_INT_494 = 3;
    public static final int CONST_INT_495 = 28;
    public static final int CONST_INT_496 = 29;
    public static final int CONST_INT_497 = 26;
    public static final int CONST_INT_498 = 32;
    public static final int CONST_INT_499 = 1;
    public static final int CONST_INT_500 = 33;
    public static final int CONST_INT_501 = 30;
    public static final int CONST_INT_502 = 31;
    public static final int CONST_INT_503 = 2;
    public static final int CONST_INT_504 = 24;
    public static final int CONST_INT_505 = 23;
    public static final int CONST_INT_506 = 25;
    public static final int CONST_INT_507 = 0;
    public static final int CONST_INT_508 = 19;
    public static final int CONST_INT_509 = 22;
    public static final int CONST_INT_510 = 8;
    public static final int CONST_INT_511 = 20;
    public static final int CONST_INT_512 = 7;
    public static final int CONST_INT_513 = 21;
    public static final int CONST_INT_514 = 16;
    public static final int CONST_INT_515 = 11;
    public static final int CONST_INT_516 = 17;
    public static final int CONST_INT_517 = 14;
    public static final int CONST_INT_518 = 15;
    public static final int CONST_INT_519 = 18;
    public static final int CONST_INT_520 = 19;
    public static final int CONST_INT_521 = 69;
    public static final int CONST_INT_522 = 70;
    public static final int CONST_INT_523 = 68;
    public static final int CONST_INT_524 = 2;
    public static final int CONST_INT_525 = 73;
    public static final int CONST_INT_526 = 74;
    public static final int CONST_INT_527 = 14;
    public static final int CONST_INT_528 = 71;
    public static final int CONST_INT_529 = 17;
    public static final int CONST_INT_530 = 72;
    public static final int CONST_INT_531 = 66;
    public static final int CONST_INT_532 = 67;
    public static final int CONST_INT_533 = 1;
    public static final int CONST_INT_534 = 22;
    public static final int CONST_INT_535 = 64;
    public static final int CONST_INT_536 = 5;
    public static final int CONST_INT_537 = 65;
    public static final int CONST_INT_538 = 4;
    public static final int CONST_INT_539 = 59;
    public static final int CONST_INT_540 = 60;
    public static final int CONST_INT_541 = 7;
    public static final int CONST_INT_542 = 54;
    public static final int CONST_INT_543 = 55;
    public static final int CONST_INT_544 = 34;
    public static final int CONST_INT_545 = 58;
    public static final int CONST_INT_546 = 56;
    public static final int CONST_INT_547 = 57;
    public static final int CONST_INT_548 = 79;
    public static final int CONST_INT_549 = 77;
    public static final int CONST_INT_550 = 17;
    public static final int CONST_INT_551 = 78;
    public static final int CONST_INT_552 = 81;
    public static final int CONST_INT_553 = 82;
    public static final int CONST_INT_554 = 12;
    public static final int CONST_INT_555 = 80;
    public static final int CONST_INT_556 = 76;
    public static final int CONST_INT_557 = 75;
    public static final int CONST_INT_558 = 15;
    public static final int CONST_INT_559 = 23;
    public static final int CONST_INT_560 = 94;
    public static final int CONST_INT_561 = 1;
    public static final int CONST_INT_562 = 91;
    public static final int CONST_INT_563 = 0;
    public static final int CONST_INT_564 = 92;
    public static final int CONST_INT_565 = 97;
    public static final int CONST_INT_566 = 3;
    public static final int CONST_INT_567 = 98;
    public static final int CONST_INT_568 = 95;
    public static final int CONST_INT_569 = 96;
    public static final int CONST_INT_570 = 85;
    public static final int CONST_INT_571 = 87;
    public static final int CONST_INT_572 = 89;
    public static final int CONST_INT_573 = 90;
    public static final int CONST_INT_574 = 88;
    public static final int CONST_INT_575 = 11;
    public static final int CONST_INT_576 = 21;
    public static final int CONST_INT_577 = 22;
    public static final int CONST_INT_578 = 19;
    public static final int CONST_INT_579 = 42;
    public static final int CONST_INT_580 = 20;
    public static final int CONST_INT_581 = 23;
    public static final int CONST_INT_582 = 24;
    public static final int CONST_INT_583 = 47;
    public static final int CONST_INT_584 = 24;
    public static final int CONST_INT_585 = 28;
    public static final int CONST_INT_586 = 15;
    public static final int CONST_INT_587 = 27;
    public static final int CONST_INT_588 = 106;
    public static final int CONST_INT_589 = 107;
    public static final int CONST_INT_590 = 29;
    public static final int CONST_INT_591 = 17;
    public static final int CONST_INT_592 = 18;
    public static final int CONST_INT_593 = 16;
    public static final int CONST_INT_594 = 102;
    public static final int CONST_INT_595 = 100;
    public static final int CONST_INT_596 = 101;
    public static final int CONST_INT_597 = 105;
    public static final int CONST_INT_598 = 103;
    public static final int CONST_INT_599 = 104;
    public static final int CONST_INT_600 = 28;
    public static final int CONST_INT_601 = 61;
    public static final int CONST_INT_602 = 27;
    public static final int CONST_INT_603 = 1;
    public static final int CONST_INT_604 = 0;
    /**
     * This is the last int constant. The table fields below work differently: an int[] field is
     * not a compile-time constant. Readers fetch the one array object created during class
     * initialization instead of receiving a copied value.
     */
    public static final int CONST_INT_605 = 65;
    /**
     * Holds 29 values in strictly ascending order, as does every non-empty table here. That order
     * lets java.util.Arrays.binarySearch find values: searching this table for 2130969263 returns
     * 19, and a value that is absent gives a negative result. An entry inserted out of order would
     * make such searches return wrong answers with no error. The final modifier fixes only the
     * reference, so any code that writes an element changes the one shared array seen by all later
     * readers.
     */
    public static final int[] CONST_ARRAY_01 = new int[]{2130968655, 2130968662, 2130968663, 2130968913, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130968973, 2130968994, 2130968995, 2130969038, 2130969196, 2130969208, 2130969215, 2130969216, 2130969221, 2130969240, 2130969263, 2130969400, 2130969621, 2130969683, 2130969693, 2130969694, 2130969834, 2130969838, 2130969971, 2130969985};
    /**
     * A single-entry table: only index 0 is valid, and it yields 16842931. The same value also
     * opens CONST_ARRAY_43, but the two fields hold distinct array objects.
     */
    public static final int[] CONST_ARRAY_02 = new int[]{16842931};
    /**
     * Another single entry, 16843071. The same value also appears inside CONST_ARRAY_20,
     * CONST_ARRAY_21, CONST_ARRAY_24 and CONST_ARRAY_25. Those are separate arrays, so a change
     * here would not carry over to them.
     */
    public static final int[] CONST_ARRAY_03 = new int[]{16843071};
    /**
     * An empty table with length 0. Any index, including 0, throws ArrayIndexOutOfBoundsException,
     * and a loop over it runs zero times. A caller that reads a fixed position must check the
     * length first.
     */
    public static final int[] CONST_ARRAY_04 = new int[]{};
    /**
     * Six ascending values. The first two, 2130968655 and 2130968662, are also the first two
     * entries of CONST_ARRAY_01. After index 1 the two tables differ, so a shared index beyond 1
     * reads unrelated values.
     */
    public static final int[] CONST_ARRAY_05 = new int[]{2130968655, 2130968662, 2130968846, 2130969196, 2130969838, 2130969985};
    public static final int[] CONST_ARRAY_06 = new int[]{2130969073, 2130969246};
    /**
     * Eight values: 16842994 at index 0, then seven values from 2130968755 to 2130969783. The
     * strict ascending order puts smaller values first, so whenever a table mixes the two ranges,
     * all entries below 2130968576 come before the larger ones.
     */
    public static final int[] CONST_ARRAY_07 = new int[]{16842994, 2130968755, 2130968758, 2130969389, 2130969390, 2130969616, 2130969775, 2130969783};
    /**
     * Holds six values identical, position by position, to CONST_ARRAY_65. They are two separate
     * array objects: comparing the fields with == gives false, while Arrays.equals gives true. A
     * write into one leaves the other unchanged, so an edit meant for both has to be made twice.
     */
    public static final int[] CONST_ARRAY_08 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * Two entries. The second value, 16843161, is also the first entry of CONST_ARRAY_10 and the
     * only entry of CONST_ARRAY_66. The same value therefore sits at index 1 here but at index 0
     * in those tables.
     */
    public static final int[] CONST_ARRAY_09 = new int[]{16842960, 16843161};
    public static final int[] CONST_ARRAY_10 = new int[]{16843161, 16843849, 16843850, 16843851};
    public static final int[] CONST_ARRAY_11 = new int[]{16843033, 2130969802, 2130969968, 2130969969};
    public static final int[] CONST_ARRAY_12 = new int[]{16843074, 2130969964, 2130969965, 2130969966};
    public static final int[] CONST_ARRAY_13 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * Holds 22 values starting at 16842804, the same first value as CONST_ARRAY_13 and
     * CONST_ARRAY_62. After index 0 the three tables differ, so an index taken from one does not
     * carry over to the others.
     */
    public static final int[] CONST_ARRAY_14 = new int[]{16842804, 2130968647, 2130968648, 2130968649, 2130968650, 2130968651, 2130969013, 2130969014, 2130969015, 2130969016, 2130969018, 2130969019, 2130969020, 2130969021, 2130969044, 2130969130, 2130969170, 2130969179, 2130969291, 2130969381, 2130969883, 2130969938};
    /**
     * One of the long tables: two values below 2130968579, followed by a long ascending run. The
     * ascending order is kept here too, so a new value must go at its numeric position. Inserting
     * it shifts every later entry up by one index and changes what any fixed index reads.
     */
    public static final int[] CONST_ARRAY_15 = new int[]{16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968615, 2130968619, 2130968620, 2130968621, 2130968622, 2130968643, 2130968696, 2130968747, 2130968748, 2130968749, 2130968750, 2130968751, 2130968760, 2130968761, 2130968792, 2130968803, 2130968859, 2130968860, 2130968861, 2130968863, 2130968864, 2130968865, 2130968866, 2130968885, 2130968887, 2130968898, 2130968928, 2130968990, 2130968991, 2130968992, 2130969000, 2130969005, 2130969026, 2130969027, 2130969033, 2130969034, 2130969035, 2130969215, 2130969234, 2130969385, 2130969386, 2130969387, 2130969388, 2130969391, 2130969392, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398, 2130969399, 2130969654, 2130969655, 2130969656, 2130969681, 2130969684, 2130969705, 2130969707, 2130969708, 2130969709, 2130969738, 2130969739, 2130969741, 2130969742, 2130969794, 2130969795, 2130969848, 2130969906, 2130969908, 2130969909, 2130969910, 2130969912, 2130969913, 2130969914, 2130969915, 2130969926, 2130969927, 2130969988, 2130969990, 2130969992, 2130969993, 2130970033, 2130970047, 2130970048, 2130970049, 2130970050, 2130970051, 2130970052, 2130970053, 2130970054, 2130970055, 2130970056};
    public static final int[] CONST_ARRAY_16 = new int[]{2130968626};
    /**
     * Ten consecutive values from 2130968776 to 2130968785, so entry i equals 2130968776 + i.
     * Index 3, for example, gives 2130968779. This arithmetic holds only while the run stays
     * unbroken; inserting or removing a value breaks it.
     */
    public static final int[] CONST_ARRAY_17 = new int[]{2130968776, 2130968777, 2130968778, 2130968779, 2130968780, 2130968781, 2130968782, 2130968783, 2130968784, 2130968785};
    /**
     * Five values: three below 2130968576, then 2130968627 and 2130969286. CONST_ARRAY_31 starts
     * with the same 16843173, but holds 16844052 at index 1 where this table holds 16843551.
     */
    public static final int[] CONST_ARRAY_18 = new int[]{16843173, 16843551, 16844359, 2130968627, 2130969286};
    public static final int[] CONST_ARRAY_19 = new int[]{16843015, 2130968752, 2130968762, 2130968763};
    /**
     * Holds 124 entries, so valid indices run from 0 to 123, and index 123 gives 2130970038. The
     * first 34 entries, up to 2130968908 at index 33, match CONST_ARRAY_24 exactly. The first 13
     * entries match CONST_ARRAY_25. Beyond those points the tables hold different values at the
     * same positions: index 34 is 2130968909 here but 2130969012 in CONST_ARRAY_24.
     */
    public static final int[] CONST_ARRAY_20 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968630, 2130968633, 2130968673, 2130968674, 2130968675, 2130968788, 2130968908, 2130968909, 2130969012, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969192, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969351, 2130969352, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969365, 2130969376, 2130969585, 2130969586, 2130969663, 2130969673, 2130969679, 2130969699, 2130969700, 2130969701, 2130970013, 2130970015, 2130970017, 2130970038};
    /**
     * Shares much of its content with CONST_ARRAY_20 but differs from index 1 onward. Position 1
     * here holds 16842965, a value that does not appear in CONST_ARRAY_20 at all. The two tables
     * are therefore not interchangeable, even for small indices.
     */
    public static final int[] CONST_ARRAY_21 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968673, 2130968674, 2130968675, 2130968788, 2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130968905, 2130968908, 2130968909, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969192, 2130969294, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969351, 2130969352, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969365, 2130969370, 2130969376};
    /**
     * Four consecutive values, 2130969710 to 2130969713, so entry i equals 2130969710 + i, and
     * index 3 is the last valid one.
     */
    public static final int[] CONST_ARRAY_22 = new int[]{2130969710, 2130969711, 2130969712, 2130969713};
    public static final int[] CONST_ARRAY_23 = new int[]{2130968911, 2130969677};
    /**
     * Matches CONST_ARRAY_20 up to index 33, then leaves out 2130968909. It also adds 2130969587
     * between 2130969586 and 2130969663 and drops several values of the run starting at
     * 2130969304. A value edit made in one of these look-alike tables is not mirrored in the
     * other.
     */
    public static final int[] CONST_ARRAY_24 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968630, 2130968633, 2130968673, 2130968674, 2130968675, 2130968788, 2130968908, 2130969012, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969192, 2130969304, 2130969305, 2130969306, 2130969310, 2130969314, 2130969315, 2130969316, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969333, 2130969338, 2130969339, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969351, 2130969352, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969365, 2130969376, 2130969585, 2130969586, 2130969587, 2130969663, 2130969673, 2130969679, 2130969699, 2130969700, 2130969701, 2130970013, 2130970015, 2130970017, 2130970038};
    /**
     * Departs from CONST_ARRAY_20 at index 13, where 16843189 and 16843190 come in ahead of
     * 16843551. Equal values then sit at different indices in the two tables: 16843551 is at index
     * 15 here but at index 13 there.
     */
    public static final int[] CONST_ARRAY_25 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968630, 2130968633, 2130968673, 2130968674, 2130968675, 2130968788, 2130968904, 2130968908, 2130968909, 2130968989, 2130969012, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969192, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969346, 2130969347, 2130969348, 2130969349, 2130969351, 2130969352, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969365, 2130969376, 2130969585, 2130969586, 2130969663, 2130969673, 2130969679, 2130969701, 2130970015, 2130970017};
    /**
     * Eleven values. Entry i equals 2130968966 + i only for i from 1 to 6. Index 7 holds
     * 2130968974 rather than 2130968973, because the run skips that value, so offset arithmetic is
     * wrong from index 7 onward.
     */
    public static final int[] CONST_ARRAY_26 = new int[]{2130968641, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130968972, 2130968974, 2130968975, 2130968976, 2130969532};
    public static final int[] CONST_ARRAY_27 = new int[]{2130968639, 2130968640, 2130968672, 2130968858, 2130969017, 2130969187, 2130969793, 2130969949};
    /**
     * Seven consecutive values, so entry i equals 2130969171 + i, and index 6, the last, gives
     * 2130969177. The values that would continue this run, 2130969178 and 2130969179, appear in
     * CONST_ARRAY_29 instead, in a separate array.
     */
    public static final int[] CONST_ARRAY_28 = new int[]{2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177};
    public static final int[] CONST_ARRAY_29 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969169, 2130969178, 2130969179, 2130969180, 2130970022};
    /**
     * Twelve values. The first six (16843165, 16843166 and 16843169 to 16843172) break at index 2,
     * where the run skips 16843167 and 16843168. The table ends with the consecutive values
     * 16844048 to 16844051 at indices 8 to 11.
     */
    public static final int[] CONST_ARRAY_30 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] CONST_ARRAY_31 = new int[]{16843173, 16844052};
    public static final int[] CONST_ARRAY_32 = new int[]{2130968629, 2130968690, 2130968744, 2130968927, 2130968964, 2130969235, 2130969236, 2130969237, 2130969238, 2130969642, 2130969725, 2130969726, 2130969727, 2130970040};
    /**
     * Nineteen values. The first ten form the consecutive run 16843551 to 16843560, so entry i
     * equals 16843551 + i for i from 0 to 9, and index 10 jumps to 16843770. Every value of
     * CONST_ARRAY_72 also occurs in this table.
     */
    public static final int[] CONST_ARRAY_33 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968966, 2130969185, 2130969585, 2130969587, 2130970013, 2130970015, 2130970017};
    /**
     * Has the same length, 21, as CONST_ARRAY_39 and matches it through index 15 (2130970017). At
     * index 16 this table holds 2130970042 while CONST_ARRAY_39 holds 2130970041. This tail ends
     * at 2130970046 instead of 2130970045, so the two tables cannot be swapped despite looking
     * alike.
     */
    public static final int[] CONST_ARRAY_34 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968966, 2130969185, 2130969585, 2130969587, 2130970015, 2130970017, 2130970042, 2130970043, 2130970044, 2130970045, 2130970046};
    /**
     * CONST_ARRAY_35, CONST_ARRAY_36 and CONST_ARRAY_37 are empty, like CONST_ARRAY_04. Each
     * initializer creates its own zero-length array, so the four fields hold distinct objects,
     * even though Arrays.equals reports any two of them as equal.
     */
    public static final int[] CONST_ARRAY_35 = new int[]{};
    public static final int[] CONST_ARRAY_36 = new int[]{};
    public static final int[] CONST_ARRAY_37 = new int[]{};
    /**
     * Twelve values, every one at least 2130968966. Its last entry, 2130970015, sits at index 11;
     * CONST_ARRAY_40, declared two fields later, starts at 2130969185, the second value of this
     * table.
     */
    public static final int[] CONST_ARRAY_38 = new int[]{2130968966, 2130969012, 2130969185, 2130969283, 2130969587, 2130969663, 2130969666, 2130969667, 2130969668, 2130969669, 2130969787, 2130970015};
    public static final int[] CONST_ARRAY_39 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968966, 2130969185, 2130969585, 2130969587, 2130970015, 2130970017, 2130970041, 2130970042, 2130970043, 2130970044, 2130970045};
    /**
     * Thirteen values in three clusters: 2130969185 and 2130969587 to 2130969589, then 2130969631,
     * 2130969633 and 2130969634 (2130969632 is skipped), then two runs of three starting at
     * 2130970019 and 2130970035.
     */
    public static final int[] CONST_ARRAY_40 = new int[]{2130969185, 2130969587, 2130969588, 2130969589, 2130969631, 2130969633, 2130969634, 2130970019, 2130970020, 2130970021, 2130970035, 2130970036, 2130970037};
    /**
     * Follows the long run that starts at 2130969304, but that run breaks after 2130969337:
     * 2130969338 is missing and the run picks up again at 2130969339. CONST_ARRAY_20 keeps
     * 2130969338, so counting an offset from the run's start gives correct values here only up to
     * 2130969337.
     */
    public static final int[] CONST_ARRAY_41 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968673, 2130968674, 2130968675, 2130968788, 2130968908, 2130968909, 2130969192, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969351, 2130969352, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969365, 2130969376, 2130969458, 2130969463, 2130969533, 2130969537};
    /**
     * Nine values: five below 2130968576 (16842927, 16842948 and 16843046 to 16843048), then four
     * larger ones from 2130968995 to 2130969771.
     */
    public static final int[] CONST_ARRAY_42 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968995, 2130969003, 2130969494, 2130969771};
    public static final int[] CONST_ARRAY_43 = new int[]{16842931, 16842996, 16842997, 16843137};
    public static final int[] CONST_ARRAY_44 = new int[]{16843436, 16843437};
    public static final int[] CONST_ARRAY_45 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    /**
     * Holds 23 values. It contains 16843230, 16843231 and then 16843233, skipping 16843232.
     * CONST_ARRAY_45 does hold 16843232, so the neighbouring values sit at different offsets in
     * the two tables.
     */
    public static final int[] CONST_ARRAY_46 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968628, 2130968912, 2130969227, 2130969228, 2130969630, 2130969766, 2130969995};
    public static final int[] CONST_ARRAY_47 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969688, 2130969828};
    /**
     * Six consecutive values, so entry i equals 2130969539 + i, and index 5 gives 2130969544.
     */
    public static final int[] CONST_ARRAY_48 = new int[]{2130969539, 2130969540, 2130969541, 2130969542, 2130969543, 2130969544};
    public static final int[] CONST_ARRAY_49 = new int[]{2130968630, 2130968633, 2130969012, 2130969584, 2130969586, 2130969663, 2130969699, 2130969700, 2130969701, 2130970015};
    /**
     * Eight consecutive values, so entry i equals 2130969574 + i, and index 7, the last, gives
     * 2130969581.
     */
    public static final int[] CONST_ARRAY_50 = new int[]{2130969574, 2130969575, 2130969576, 2130969577, 2130969578, 2130969579, 2130969580, 2130969581};
    public static final int[] CONST_ARRAY_51 = new int[]{2130969632, 2130969635};
    /**
     * Holds 25 values and opens with the consecutive run 16842901 to 16842904 at indices 0 to 3.
     * CONST_ARRAY_69 opens with the same four values and CONST_ARRAY_70 with the first three, but
     * all three tables diverge after that.
     */
    public static final int[] CONST_ARRAY_52 = new int[]{16842901, 16842902, 16842903, 16842904, 16842927, 16843087, 16843108, 16843692, 16844085, 2130968693, 2130968694, 2130969729, 2130969921, 2130969922, 2130969923, 2130969924, 2130969925, 2130969939, 2130969940, 2130969941, 2130969942, 2130969944, 2130969945, 2130969946, 2130969947};
    public static final int[] CONST_ARRAY_53 = new int[]{2130968636, 2130968965, 2130969294, 2130969545, 2130969585, 2130969773};
    public static final int[] CONST_ARRAY_54 = new int[]{2130968981, 2130969296};
    /**
     * Three consecutive values, 2130969880 to 2130969882, so only indices 0 to 2 are valid, and
     * entry i equals 2130969880 + i.
     */
    public static final int[] CONST_ARRAY_55 = new int[]{2130969880, 2130969881, 2130969882};
    public static final int[] CONST_ARRAY_56 = new int[]{2130968833, 2130969879};
    /**
     * Nineteen values, including the consecutive run 2130969797 to 2130969801 at indices 11 to 15.
     * The table ends with 2130969998, 2130969999 and 2130970000, which are also consecutive.
     */
    public static final int[] CONST_ARRAY_57 = new int[]{2130968642, 2130969008, 2130969010, 2130969011, 2130969380, 2130969454, 2130969462, 2130969590, 2130969624, 2130969637, 2130969724, 2130969797, 2130969798, 2130969799, 2130969800, 2130969801, 2130969998, 2130969999, 2130970000};
    public static final int[] CONST_ARRAY_58 = new int[]{16843126, 16843465, 2130969641};
    public static final int[] CONST_ARRAY_59 = new int[]{2130969813};
    public static final int[] CONST_ARRAY_60 = new int[]{16842972, 16843551, 2130969338, 2130969585, 2130970038};
    public static final int[] CONST_ARRAY_61 = new int[]{2130969646, 2130969652};
    /**
     * Holds 27 values: seven below 2130968576, then twenty larger ones from 2130968631 to
     * 2130970039. Index 26 is the last valid index.
     */
    public static final int[] CONST_ARRAY_62 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968631, 2130968632, 2130968646, 2130968838, 2130968901, 2130968983, 2130969190, 2130969195, 2130969207, 2130969229, 2130969293, 2130969702, 2130969703, 2130969734, 2130969735, 2130969737, 2130969833, 2130969842, 2130970027, 2130970039};
    public static final int[] CONST_ARRAY_63 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969683};
    public static final int[] CONST_ARRAY_64 = new int[]{16842960, 2130968910};
    public static final int[] CONST_ARRAY_65 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] CONST_ARRAY_66 = new int[]{16843161};
    public static final int[] CONST_ARRAY_67 = new int[]{2130968985};
    public static final int[] CONST_ARRAY_68 = new int[]{16843044, 16843045, 16843074, 2130969774, 2130969796, 2130969846, 2130969847, 2130969849, 2130969958, 2130969959, 2130969960, 2130970001, 2130970011, 2130970012};
    /**
     * Sixteen values. Its last four (2130969170, 2130969179, 2130969883, 2130969938) also appear
     * in CONST_ARRAY_14, at that table's indices 16, 17, 20 and 21 rather than 12 to 15 as here.
     */
    public static final int[] CONST_ARRAY_69 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969170, 2130969179, 2130969883, 2130969938};
    public static final int[] CONST_ARRAY_70 = new int[]{16842901, 16842902, 16842903, 16843087, 16843105, 16843106, 16843107, 16843108, 16843692, 2130968693, 2130968694, 2130969929, 2130969939, 2130969940};
    /**
     * Holds 30 values. The consecutive run 2130968913 to 2130968918 sits at indices 5 to 10 here.
     * The same run sits at indices 3 to 8 in CONST_ARRAY_01, so a shared value does not imply a
     * shared index.
     */
    public static final int[] CONST_ARRAY_71 = new int[]{16842927, 16843072, 2130968753, 2130968847, 2130968848, 2130968913, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130969400, 2130969402, 2130969456, 2130969495, 2130969618, 2130969619, 2130969683, 2130969834, 2130969836, 2130969837, 2130969971, 2130969975, 2130969976, 2130969977, 2130969978, 2130969979, 2130969980, 2130969982, 2130969983};
    /**
     * Twelve values: the run 16843552 to 16843560 at indices 0 to 8, then 16843770, 16843840 and
     * 2130970013. In CONST_ARRAY_33 the same run starts one place later, at index 1, because
     * 16843551 comes before it there.
     */
    public static final int[] CONST_ARRAY_72 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130970013};
    public static final int[] CONST_ARRAY_73 = new int[]{16842960, 2130968652, 2130968906, 2130968907, 2130969028, 2130969296, 2130969582, 2130969663, 2130969804, 2130970014, 2130970016};
    /**
     * Five values. The first, 2130968910, is also the second entry of CONST_ARRAY_64. The
     * remaining four, 2130969716 to 2130969719, are consecutive, so index i from 1 to 4 holds
     * 2130969715 + i.
     */
    public static final int[] CONST_ARRAY_74 = new int[]{2130968910, 2130969716, 2130969717, 2130969718, 2130969719};
    public static final int[] CONST_ARRAY_75 = new int[]{16842752, 16842970, 2130969648, 2130969651, 2130969948};
    public static final int[] CONST_ARRAY_76 = new int[]{16842964, 2130968664, 2130968665};
    public static final int[] CONST_ARRAY_77 = new int[]{16842960, 16842994, 16842995};
    /**
     * Fifteen values, starting with 16842960, like CONST_ARRAY_73, CONST_ARRAY_77 and
     * CONST_ARRAY_64. It shares 2130969028, 2130969582, 2130969663 and 2130970014 with
     * CONST_ARRAY_73, but at different positions.
     */
    public static final int[] CONST_ARRAY_78 = new int[]{16842960, 2130968576, 2130968577, 2130968832, 2130969028, 2130969230, 2130969231, 2130969582, 2130969587, 2130969636, 2130969663, 2130969748, 2130970014, 2130970025, 2130970034};
    /**
     * A single entry, 2130968905, so only index 0 is valid. CONST_ARRAY_21 also contains this
     * value, as a separate copy in its own array.
     */
    public static final int[] CONST_ARRAY_79 = new int[]{2130968905};
}
