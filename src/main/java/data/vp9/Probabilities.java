/*
 * Holds one VP9 frame context as public int arrays, each starting as a private deep copy of a
 * VP9Constants default so that edits never reach the shared tables. The constructor picks
 * key-frame or inter-frame partition defaults and derives coefficient nodes 3..10 from node 2; any
 * code that changes node 2 must call extendCoeffProbablilities afterwards. clone deep-copies every
 * instance field by reflection, so two contexts can be changed independently. adaptFromCounts is
 * called on the context to update, with pre as the source of old values and a ContextCounts with
 * this frame's tallies, and writes the merged values into this object. It uses merge for binary
 * decisions and mergeTree for symbols coded through a tree.
 */
package data.vp9;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * One VP9 frame context: every probability the compressed header updates and the tiles read. All
 * public array fields are shown in the Probabilities tab, by their names.
 */
public class Probabilities implements Cloneable {
	/**
	 * Each default goes through copy, so writing to a context never changes the VP9Constants table
	 * or another context that started from the same default.
	 */
	public int[][] tx_probs_8x8 = copy(VP9Constants.default_tx_probs_8x8);
	public int[][] tx_probs_16x16 = copy(VP9Constants.default_tx_probs_16x16);
	public int[][] tx_probs_32x32 = copy(VP9Constants.default_tx_probs_32x32);
	/** [plane type][intra, inter][band][context, band 0 has 3][node]; nodes 3..10 follow from 2. */
	public int[][][][][] coef_probs_4x4 = coef(VP9Constants.default_coef_probs_4x4);
	/**
	 * The larger transform sizes use the same layout and the same widening to 11 nodes as the 4x4
	 * table.
	 */
	public int[][][][][] coef_probs_8x8 = coef(VP9Constants.default_coef_probs_8x8);
	public int[][][][][] coef_probs_16x16 = coef(VP9Constants.default_coef_probs_16x16);
	public int[][][][][] coef_probs_32x32 = coef(VP9Constants.default_coef_probs_32x32);
	public int[] mbskip_probs = copy(VP9Constants.default_skip_probs);
	public int[][] inter_mode_probs = copy(VP9Constants.default_inter_mode_probs);
	public int[][] switchable_interp_prob = copy(VP9Constants.default_switchable_interp_prob);
	public int[] intra_inter_prob = copy(VP9Constants.default_intra_inter_p);
	public int[] comp_inter_probs = copy(VP9Constants.default_comp_inter_p);
	public int[][] single_ref_probs = copy(VP9Constants.default_single_ref_p);
	public int[] comp_ref_probs = copy(VP9Constants.default_comp_ref_p);
	public int[][] y_mode_prob = copy(VP9Constants.default_if_y_probs);
	public int[][] if_uv_probs = copy(VP9Constants.default_if_uv_probs);
	public int[][][] kf_y_mode_prob = copy(VP9Constants.kf_y_mode_prob);
	public int[][] kf_uv_probs = copy(VP9Constants.kf_uv_mode_prob);
	/**
	 * Left null by the field initializers and set in the constructor, because its default depends
	 * on whether the context is for a key frame or an inter frame.
	 */
	public int[][] partition_probs;
	/**
	 * Segmentation probabilities start at 255 in every slot rather than from a constant table, and
	 * adaptFromCounts leaves them alone.
	 */
	public int[] seg_tree_probs = { 255, 255, 255, 255, 255, 255, 255 };
	public int[] seg_pred_probs = { 255, 255, 255 };
	public int[] mv_joint_probs = copy(VP9Constants.default_mv_joint_probs);
	public int[] mv_sign = copy(VP9Constants.default_mv_sign);
	public int[][] mv_classes = copy(VP9Constants.default_mv_classes);
	public int[][] mv_class0 = copy(VP9Constants.default_mv_class0);
	public int[][] mv_bits = copy(VP9Constants.default_mv_bits);
	public int[][][] mv_class0_fp = copy(VP9Constants.default_mv_class0_fp);
	public int[][] mv_fp = copy(VP9Constants.default_mv_fp);
	public int[] mv_class0_hp = copy(VP9Constants.default_mv_class0_hp);
	public int[] mv_hp = copy(VP9Constants.default_mv_hp);

	/** Row p - 1 gives the coefficient probabilities 3..10 for a node 2 probability p. */
	private static final int[][] pareto8_full = {
		{ 3, 86, 128, 6, 86, 23, 88, 29 },
		{ 6, 86, 128, 11, 87, 42, 91, 52 },
		{ 9, 86, 129, 17, 88, 61, 94, 76 },
		{ 12, 86, 129, 22, 88, 77, 97, 93 },
		{ 15, 87, 129, 28, 89, 93, 100, 110 },
		{ 17, 87, 129, 33, 90, 105, 103, 123 },
		{ 20, 88, 130, 38, 91, 118, 106, 136 },
		{ 23, 88, 130, 43, 91, 128, 108, 146 },
		{ 26, 89, 131, 48, 92, 139, 111, 156 },
		{ 28, 89, 131, 53, 93, 147, 114, 163 },
		{ 31, 90, 131, 58, 94, 156, 117, 171 },
		{ 34, 90, 131, 62, 94, 163, 119, 177 },
		{ 37, 90, 132, 66, 95, 171, 122, 184 },
		{ 39, 90, 132, 70, 96, 177, 124, 189 },
		{ 42, 91, 132, 75, 97, 183, 127, 194 },
		{ 44, 91, 132, 79, 97, 188, 129, 198 },
		{ 47, 92, 133, 83, 98, 193, 132, 202 },
		{ 49, 92, 133, 86, 99, 197, 134, 205 },
		{ 52, 93, 133, 90, 100, 201, 137, 208 },
		{ 54, 93, 133, 94, 100, 204, 139, 211 },
		{ 57, 94, 134, 98, 101, 208, 142, 214 },
		{ 59, 94, 134, 101, 102, 211, 144, 216 },
		{ 62, 94, 135, 105, 103, 214, 146, 218 },
		{ 64, 94, 135, 108, 103, 216, 148, 220 },
		{ 66, 95, 135, 111, 104, 219, 151, 222 },
		{ 68, 95, 135, 114, 105, 221, 153, 223 },
		{ 71, 96, 136, 117, 106, 224, 155, 225 },
		{ 73, 96, 136, 120, 106, 225, 157, 226 },
		{ 76, 97, 136, 123, 107, 227, 159, 228 },
		{ 78, 97, 136, 126, 108, 229, 160, 229 },
		{ 80, 98, 137, 129, 109, 231, 162, 231 },
		{ 82, 98, 137, 131, 109, 232, 164, 232 },
		{ 84, 98, 138, 134, 110, 234, 166, 233 },
		{ 86, 98, 138, 137, 111, 235, 168, 234 },
		{ 89, 99, 138, 140, 112, 236, 170, 235 },
		{ 91, 99, 138, 142, 112, 237, 171, 235 },
		{ 93, 100, 139, 145, 113, 238, 173, 236 },
		{ 95, 100, 139, 147, 114, 239, 174, 237 },
		{ 97, 101, 140, 149, 115, 240, 176, 238 },
		{ 99, 101, 140, 151, 115, 241, 177, 238 },
		{ 101, 102, 140, 154, 116, 242, 179, 239 },
		{ 103, 102, 140, 156, 117, 242, 180, 239 },
		{ 105, 103, 141, 158, 118, 243, 182, 240 },
		{ 107, 103, 141, 160, 118, 243, 183, 240 },
		{ 109, 104, 141, 162, 119, 244, 185, 241 },
		{ 111, 104, 141, 164, 119, 244, 186, 241 },
		{ 113, 104, 142, 166, 120, 245, 187, 242 },
		{ 114, 104, 142, 168, 121, 245, 188, 242 },
		{ 116, 105, 143, 170, 122, 246, 190, 243 },
		{ 118, 105, 143, 171, 122, 246, 191, 243 },
		{ 120, 106, 143, 173, 123, 247, 192, 244 },
		{ 121, 106, 143, 175, 124, 247, 193, 244 },
		{ 123, 107, 144, 177, 125, 248, 195, 244 },
		{ 125, 107, 144, 178, 125, 248, 196, 244 },
		{ 127, 108, 145, 180, 126, 249, 197, 245 },
		{ 128, 108, 145, 181, 127, 249, 198, 245 },
		{ 130, 109, 145, 183, 128, 249, 199, 245 },
		{ 132, 109, 145, 184, 128, 249, 200, 245 },
		{ 134, 110, 146, 186, 129, 250, 201, 246 },
		{ 135, 110, 146, 187, 130, 250, 202, 246 },
		{ 137, 111, 147, 189, 131, 251, 203, 246 },
		{ 138, 111, 147, 190, 131, 251, 204, 246 },
		{ 140, 112, 147, 192, 132, 251, 205, 247 },
		{ 141, 112, 147, 193, 132, 251, 206, 247 },
		{ 143, 113, 148, 194, 133, 251, 207, 247 },
		{ 144, 113, 148, 195, 134, 251, 207, 247 },
		{ 146, 114, 149, 197, 135, 252, 208, 248 },
		{ 147, 114, 149, 198, 135, 252, 209, 248 },
		{ 149, 115, 149, 199, 136, 252, 210, 248 },
		{ 150, 115, 149, 200, 137, 252, 210, 248 },
		{ 152, 115, 150, 201, 138, 252, 211, 248 },
		{ 153, 115, 150, 202, 138, 252, 212, 248 },
		{ 155, 116, 151, 204, 139, 253, 213, 249 },
		{ 156, 116, 151, 205, 139, 253, 213, 249 },
		{ 158, 117, 151, 206, 140, 253, 214, 249 },
		{ 159, 117, 151, 207, 141, 253, 215, 249 },
		{ 161, 118, 152, 208, 142, 253, 216, 249 },
		{ 162, 118, 152, 209, 142, 253, 216, 249 },
		{ 163, 119, 153, 210, 143, 253, 217, 249 },
		{ 164, 119, 153, 211, 143, 253, 217, 249 },
		{ 166, 120, 153, 212, 144, 254, 218, 250 },
		{ 167, 120, 153, 212, 145, 254, 219, 250 },
		{ 168, 121, 154, 213, 146, 254, 220, 250 },
		{ 169, 121, 154, 214, 146, 254, 220, 250 },
		{ 171, 122, 155, 215, 147, 254, 221, 250 },
		{ 172, 122, 155, 216, 147, 254, 221, 250 },
		{ 173, 123, 155, 217, 148, 254, 222, 250 },
		{ 174, 123, 155, 217, 149, 254, 222, 250 },
		{ 176, 124, 156, 218, 150, 254, 223, 250 },
		{ 177, 124, 156, 219, 150, 254, 223, 250 },
		{ 178, 125, 157, 220, 151, 254, 224, 251 },
		{ 179, 125, 157, 220, 151, 254, 224, 251 },
		{ 180, 126, 157, 221, 152, 254, 225, 251 },
		{ 181, 126, 157, 221, 152, 254, 225, 251 },
		{ 183, 127, 158, 222, 153, 254, 226, 251 },
		{ 184, 127, 158, 223, 154, 254, 226, 251 },
		{ 185, 128, 159, 224, 155, 255, 227, 251 },
		{ 186, 128, 159, 224, 155, 255, 227, 251 },
		{ 187, 129, 160, 225, 156, 255, 228, 251 },
		{ 188, 130, 160, 225, 156, 255, 228, 251 },
		{ 189, 131, 160, 226, 157, 255, 228, 251 },
		{ 190, 131, 160, 226, 158, 255, 228, 251 },
		{ 191, 132, 161, 227, 159, 255, 229, 251 },
		{ 192, 132, 161, 227, 159, 255, 229, 251 },
		{ 193, 133, 162, 228, 160, 255, 230, 252 },
		{ 194, 133, 162, 229, 160, 255, 230, 252 },
		{ 195, 134, 163, 230, 161, 255, 231, 252 },
		{ 196, 134, 163, 230, 161, 255, 231, 252 },
		{ 197, 135, 163, 231, 162, 255, 231, 252 },
		{ 198, 135, 163, 231, 162, 255, 231, 252 },
		{ 199, 136, 164, 232, 163, 255, 232, 252 },
		{ 200, 136, 164, 232, 164, 255, 232, 252 },
		{ 201, 137, 165, 233, 165, 255, 233, 252 },
		{ 201, 137, 165, 233, 165, 255, 233, 252 },
		{ 202, 138, 166, 233, 166, 255, 233, 252 },
		{ 203, 138, 166, 233, 166, 255, 233, 252 },
		{ 204, 139, 166, 234, 167, 255, 234, 252 },
		{ 205, 139, 166, 234, 167, 255, 234, 252 },
		{ 206, 140, 167, 235, 168, 255, 235, 252 },
		{ 206, 140, 167, 235, 168, 255, 235, 252 },
		{ 207, 141, 168, 236, 169, 255, 235, 252 },
		{ 208, 141, 168, 236, 170, 255, 235, 252 },
		{ 209, 142, 169, 237, 171, 255, 236, 252 },
		{ 209, 143, 169, 237, 171, 255, 236, 252 },
		{ 210, 144, 169, 237, 172, 255, 236, 252 },
		{ 211, 144, 169, 237, 172, 255, 236, 252 },
		{ 212, 145, 170, 238, 173, 255, 237, 252 },
		{ 213, 145, 170, 238, 173, 255, 237, 252 },
		{ 214, 146, 171, 239, 174, 255, 237, 253 },
		{ 214, 146, 171, 239, 174, 255, 237, 253 },
		{ 215, 147, 172, 240, 175, 255, 238, 253 },
		{ 215, 147, 172, 240, 175, 255, 238, 253 },
		{ 216, 148, 173, 240, 176, 255, 238, 253 },
		{ 217, 148, 173, 240, 176, 255, 238, 253 },
		{ 218, 149, 173, 241, 177, 255, 239, 253 },
		{ 218, 149, 173, 241, 178, 255, 239, 253 },
		{ 219, 150, 174, 241, 179, 255, 239, 253 },
		{ 219, 151, 174, 241, 179, 255, 239, 253 },
		{ 220, 152, 175, 242, 180, 255, 240, 253 },
		{ 221, 152, 175, 242, 180, 255, 240, 253 },
		{ 222, 153, 176, 242, 181, 255, 240, 253 },
		{ 222, 153, 176, 242, 181, 255, 240, 253 },
		{ 223, 154, 177, 243, 182, 255, 240, 253 },
		{ 223, 154, 177, 243, 182, 255, 240, 253 },
		{ 224, 155, 178, 244, 183, 255, 241, 253 },
		{ 224, 155, 178, 244, 183, 255, 241, 253 },
		{ 225, 156, 178, 244, 184, 255, 241, 253 },
		{ 225, 157, 178, 244, 184, 255, 241, 253 },
		{ 226, 158, 179, 244, 185, 255, 242, 253 },
		{ 227, 158, 179, 244, 185, 255, 242, 253 },
		{ 228, 159, 180, 245, 186, 255, 242, 253 },
		{ 228, 159, 180, 245, 186, 255, 242, 253 },
		{ 229, 160, 181, 245, 187, 255, 242, 253 },
		{ 229, 160, 181, 245, 187, 255, 242, 253 },
		{ 230, 161, 182, 246, 188, 255, 243, 253 },
		{ 230, 162, 182, 246, 188, 255, 243, 253 },
		{ 231, 163, 183, 246, 189, 255, 243, 253 },
		{ 231, 163, 183, 246, 189, 255, 243, 253 },
		{ 232, 164, 184, 247, 190, 255, 243, 253 },
		{ 232, 164, 184, 247, 190, 255, 243, 253 },
		{ 233, 165, 185, 247, 191, 255, 244, 253 },
		{ 233, 165, 185, 247, 191, 255, 244, 253 },
		{ 234, 166, 185, 247, 192, 255, 244, 253 },
		{ 234, 167, 185, 247, 192, 255, 244, 253 },
		{ 235, 168, 186, 248, 193, 255, 244, 253 },
		{ 235, 168, 186, 248, 193, 255, 244, 253 },
		{ 236, 169, 187, 248, 194, 255, 244, 253 },
		{ 236, 169, 187, 248, 194, 255, 244, 253 },
		{ 236, 170, 188, 248, 195, 255, 245, 253 },
		{ 236, 170, 188, 248, 195, 255, 245, 253 },
		{ 237, 171, 189, 249, 196, 255, 245, 254 },
		{ 237, 172, 189, 249, 196, 255, 245, 254 },
		{ 238, 173, 190, 249, 197, 255, 245, 254 },
		{ 238, 173, 190, 249, 197, 255, 245, 254 },
		{ 239, 174, 191, 249, 198, 255, 245, 254 },
		{ 239, 174, 191, 249, 198, 255, 245, 254 },
		{ 240, 175, 192, 249, 199, 255, 246, 254 },
		{ 240, 176, 192, 249, 199, 255, 246, 254 },
		{ 240, 177, 193, 250, 200, 255, 246, 254 },
		{ 240, 177, 193, 250, 200, 255, 246, 254 },
		{ 241, 178, 194, 250, 201, 255, 246, 254 },
		{ 241, 178, 194, 250, 201, 255, 246, 254 },
		{ 242, 179, 195, 250, 202, 255, 246, 254 },
		{ 242, 180, 195, 250, 202, 255, 246, 254 },
		{ 242, 181, 196, 250, 203, 255, 247, 254 },
		{ 242, 181, 196, 250, 203, 255, 247, 254 },
		{ 243, 182, 197, 251, 204, 255, 247, 254 },
		{ 243, 183, 197, 251, 204, 255, 247, 254 },
		{ 244, 184, 198, 251, 205, 255, 247, 254 },
		{ 244, 184, 198, 251, 205, 255, 247, 254 },
		{ 244, 185, 199, 251, 206, 255, 247, 254 },
		{ 244, 185, 199, 251, 206, 255, 247, 254 },
		{ 245, 186, 200, 251, 207, 255, 247, 254 },
		{ 245, 187, 200, 251, 207, 255, 247, 254 },
		{ 246, 188, 201, 252, 207, 255, 248, 254 },
		{ 246, 188, 201, 252, 207, 255, 248, 254 },
		{ 246, 189, 202, 252, 208, 255, 248, 254 },
		{ 246, 190, 202, 252, 208, 255, 248, 254 },
		{ 247, 191, 203, 252, 209, 255, 248, 254 },
		{ 247, 191, 203, 252, 209, 255, 248, 254 },
		{ 247, 192, 204, 252, 210, 255, 248, 254 },
		{ 247, 193, 204, 252, 210, 255, 248, 254 },
		{ 248, 194, 205, 252, 211, 255, 248, 254 },
		{ 248, 194, 205, 252, 211, 255, 248, 254 },
		{ 248, 195, 206, 252, 212, 255, 249, 254 },
		{ 248, 196, 206, 252, 212, 255, 249, 254 },
		{ 249, 197, 207, 253, 213, 255, 249, 254 },
		{ 249, 197, 207, 253, 213, 255, 249, 254 },
		{ 249, 198, 208, 253, 214, 255, 249, 254 },
		{ 249, 199, 209, 253, 214, 255, 249, 254 },
		{ 250, 200, 210, 253, 215, 255, 249, 254 },
		{ 250, 200, 210, 253, 215, 255, 249, 254 },
		{ 250, 201, 211, 253, 215, 255, 249, 254 },
		{ 250, 202, 211, 253, 215, 255, 249, 254 },
		{ 250, 203, 212, 253, 216, 255, 249, 254 },
		{ 250, 203, 212, 253, 216, 255, 249, 254 },
		{ 251, 204, 213, 253, 217, 255, 250, 254 },
		{ 251, 205, 213, 253, 217, 255, 250, 254 },
		{ 251, 206, 214, 254, 218, 255, 250, 254 },
		{ 251, 206, 215, 254, 218, 255, 250, 254 },
		{ 252, 207, 216, 254, 219, 255, 250, 254 },
		{ 252, 208, 216, 254, 219, 255, 250, 254 },
		{ 252, 209, 217, 254, 220, 255, 250, 254 },
		{ 252, 210, 217, 254, 220, 255, 250, 254 },
		{ 252, 211, 218, 254, 221, 255, 250, 254 },
		{ 252, 212, 218, 254, 221, 255, 250, 254 },
		{ 253, 213, 219, 254, 222, 255, 250, 254 },
		{ 253, 213, 220, 254, 222, 255, 250, 254 },
		{ 253, 214, 221, 254, 223, 255, 250, 254 },
		{ 253, 215, 221, 254, 223, 255, 250, 254 },
		{ 253, 216, 222, 254, 224, 255, 251, 254 },
		{ 253, 217, 223, 254, 224, 255, 251, 254 },
		{ 253, 218, 224, 254, 225, 255, 251, 254 },
		{ 253, 219, 224, 254, 225, 255, 251, 254 },
		{ 254, 220, 225, 254, 225, 255, 251, 254 },
		{ 254, 221, 226, 254, 225, 255, 251, 254 },
		{ 254, 222, 227, 255, 226, 255, 251, 254 },
		{ 254, 223, 227, 255, 226, 255, 251, 254 },
		{ 254, 224, 228, 255, 227, 255, 251, 254 },
		{ 254, 225, 229, 255, 227, 255, 251, 254 },
		{ 254, 226, 230, 255, 228, 255, 251, 254 },
		{ 254, 227, 230, 255, 229, 255, 251, 254 },
		{ 255, 228, 231, 255, 230, 255, 251, 254 },
		{ 255, 229, 232, 255, 230, 255, 251, 254 },
		{ 255, 230, 233, 255, 231, 255, 252, 254 },
		{ 255, 231, 234, 255, 231, 255, 252, 254 },
		{ 255, 232, 235, 255, 232, 255, 252, 254 },
		{ 255, 233, 236, 255, 232, 255, 252, 254 },
		{ 255, 235, 237, 255, 233, 255, 252, 254 },
		{ 255, 236, 238, 255, 234, 255, 252, 254 },
		{ 255, 238, 240, 255, 235, 255, 252, 255 },
		{ 255, 239, 241, 255, 235, 255, 252, 254 },
		{ 255, 241, 243, 255, 236, 255, 252, 254 },
		{ 255, 243, 245, 255, 237, 255, 252, 254 },
		{ 255, 246, 247, 255, 239, 255, 253, 255 } };

	/**
	 * The default frame context. Key frames get the key-frame partition probabilities, inter frames
	 * the adaptive inter-frame ones.
	 */
	public Probabilities(boolean isInter) {
		// Copied like the other defaults, so adapting partition probabilities later never changes
		// either constant table.
		partition_probs = copy(isInter ? VP9Constants.default_partition_probs_interframe : VP9Constants.kf_partition_probs);
		// Field initializers have already run at this point, so the coefficient rows exist and are
		// 11 wide when this call fills them.
		extendCoeffProbablilities();
	}

	/** Deep copy of every array, so no two contexts share one. */
	@Override
	public Probabilities clone() {
		try {
			// super.clone copies only references, so until the loop below the clone shares every
			// array with this object.
			Probabilities p = (Probabilities) super.clone();
			// getDeclaredFields covers only fields declared in this class; static ones such as
			// pareto8_full are skipped because they are shared tables, not context state. Every
			// instance field must hold an int[] or a nested array of them, since copy casts
			// anything else to Object[].
			for (Field f : Probabilities.class.getDeclaredFields())
				if (!Modifier.isStatic(f.getModifiers()))
					f.set(p, copy(f.get(this)));
			return p;
		} catch (CloneNotSupportedException | IllegalAccessException e) {
			// The class implements Cloneable and its instance fields are public, so neither
			// checked exception is expected; both are rethrown unchecked so clone needs no throws
			// clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Recursive deep copy: an int[] is cloned directly, and any other array is taken as an
	 * Object[] whose elements are copied one by one, so jagged shapes such as band 0 with 3
	 * contexts are kept. A null or non-array argument ends in an exception from the cast.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T copy(T a) {
		if (a instanceof int[])
			return (T) ((int[]) a).clone();
		// Cloning the outer array first keeps its runtime component type, so storing the copied
		// rows and casting back to T both succeed for int[][] and deeper arrays.
		Object[] ret = ((Object[]) a).clone();
		for (int i = 0; i < ret.length; i++)
			ret[i] = copy(ret[i]);
		return (T) ret;
	}

	/** The default coefficient probabilities with room for nodes 3..10. */
	private static int[][][][][] coef(int[][][][][] defaults) {
		// Copied first, so the widening below replaces rows in the copy and never in the
		// VP9Constants default.
		int[][][][][] ret = copy(defaults);
		// Arrays.copyOf pads each context row with zeros from its old length to 11 entries; the
		// constructor then fills the padding through extendCoeffProbablilities.
		for (int[][][][] a : ret)
			for (int[][][] b : a)
				for (int[][] band : b)
					for (int ctx = 0; ctx < band.length; ctx++)
						band[ctx] = Arrays.copyOf(band[ctx], 11);
		return ret;
	}

	/**
	 * Fills coefficient nodes 3..10 from node 2 through the Pareto table.
	 */
	public void extendCoeffProbablilities() {
		// Row p[2] - 1 of pareto8_full is copied into slots 3..10 of each context row, so p[2]
		// must lie between 1 and the table's row count; a node 2 of zero would index row -1 and
		// throw. Example: p[2] = 1 selects the first row, which lands in entries 3..10 unchanged.
		for (int[][][][][] c : new int[][][][][][] { coef_probs_4x4, coef_probs_8x8, coef_probs_16x16, coef_probs_32x32 })
			for (int[][][][] a : c)
				for (int[][][] b : a)
					for (int[][] band : b)
						for (int[] p : band)
							System.arraycopy(pareto8_full[p[2] - 1], 0, p, 3, 8);
	}

	/**
	 * Backward adaptation after a frame: each probability becomes a merge of the one in pre (the
	 * context before the header's updates) with this frame's counts, so it can be repeated.
	 * Coefficients adapt in every frame; the rest only in inter frames.
	 */
	public void adaptFromCounts(ContextCounts counts, Probabilities pre, boolean frameIsIntra, boolean afterKeyFrame,
			boolean allowHighPrecisionMv) {
		// Coefficients: count saturation 24, update factor 112, or 128 right after a key frame.
		final int factor = (!frameIsIntra && afterKeyFrame) ? 128 : 112;
		// cur and old line up the four transform sizes so one loop nest covers all of them; t
		// indexes both and the counts in the same order.
		int[][][][][][] cur = { coef_probs_4x4, coef_probs_8x8, coef_probs_16x16, coef_probs_32x32 };
		int[][][][][][] old = { pre.coef_probs_4x4, pre.coef_probs_8x8, pre.coef_probs_16x16, pre.coef_probs_32x32 };
		// The bounds 2, 2 and 6 are fixed, while l follows the row length, so band 0 with its 3
		// contexts and the other bands are handled alike.
		for (int t = 0; t < 4; t++)
			for (int i = 0; i < 2; i++)
				for (int j = 0; j < 2; j++)
					for (int k = 0; k < 6; k++)
						for (int l = 0; l < cur[t][i][j][k].length; l++) {
							int[] c = counts.coeff_counts[t][i][j][k][l];
							int[] p = cur[t][i][j][k][l];
							int[] o = old[t][i][j][k][l];
							// Node 0 weighs c[3] against the rest of eob_branch_count at this
							// position, so that count is expected to be at least c[3]. Example
							// with factor 112: pre 128, counts 30 and 10 give den 40, past
							// saturation 24, prob (7680 + 20) / 40 = 192, and (128 * 144 + 192 *
							// 112 + 128) >> 8 = 156.
							p[0] = merge(o[0], c[3], counts.eob_branch_count[t][i][j][k][l] - c[3], 24, factor);
							// Node 1 weighs c[0] against c[1] + c[2], and node 2 then weighs c[1]
							// against c[2], so each node sees only the counts that reached it.
							p[1] = merge(o[1], c[0], c[1] + c[2], 24, factor);
							p[2] = merge(o[2], c[1], c[2], 24, factor);
						}
		// Must follow the merges, since nodes 3..10 of every row derive from node 2 and are stale
		// until recomputed here.
		extendCoeffProbablilities();
		// Intra frames stop after the coefficients, leaving every mode, transform, skip and motion
		// vector probability as it was.
		if (frameIsIntra)
			return;

		// Modes and motion vectors: count saturation 20, update factor 128.
		for (int i = 0; i < 4; i++)
			intra_inter_prob[i] = merge(pre.intra_inter_prob[i], counts.intra_inter_count[i]);
		// comp_inter, comp_ref and both single_ref nodes share the bound 5 and merge through the
		// two-count form with saturation 20 and factor 128.
		for (int i = 0; i < 5; i++) {
			comp_inter_probs[i] = merge(pre.comp_inter_probs[i], counts.comp_inter_count[i]);
			comp_ref_probs[i] = merge(pre.comp_ref_probs[i], counts.comp_ref_count[i]);
			single_ref_probs[i][0] = merge(pre.single_ref_probs[i][0], counts.single_ref_count[i][0]);
			single_ref_probs[i][1] = merge(pre.single_ref_probs[i][1], counts.single_ref_count[i][1]);
		}
		// Leaf -v of sb_mv_ref_tree reads counts[v - 10], so its leaves are expected to carry
		// values from -10 downwards; the other trees here use offset 0.
		for (int i = 0; i < 7; i++)
			mergeTree(VP9Constants.sb_mv_ref_tree, 0, pre.inter_mode_probs[i], counts.inter_mode_counts[i], inter_mode_probs[i], 10);
		// y and uv modes share intra_mode_tree and differ only in their number of rows, 4 and 10.
		for (int i = 0; i < 4; i++)
			mergeTree(VP9Constants.intra_mode_tree, 0, pre.y_mode_prob[i], counts.y_mode_counts[i], y_mode_prob[i], 0);
		for (int i = 0; i < 10; i++)
			mergeTree(VP9Constants.intra_mode_tree, 0, pre.if_uv_probs[i], counts.uv_mode_counts[i], if_uv_probs[i], 0);
		// All 16 partition rows adapt, whichever default the constructor chose for this context.
		for (int i = 0; i < 16; i++)
			mergeTree(VP9Constants.partition_tree, 0, pre.partition_probs[i], counts.partition_counts[i], partition_probs[i], 0);
		for (int i = 0; i < 4; i++)
			mergeTree(VP9Constants.switchable_interp_tree, 0, pre.switchable_interp_prob[i], counts.switchable_interp_count[i],
					switchable_interp_prob[i], 0);
		// Transform size probabilities form a chain: each node weighs one size against all larger
		// ones, so 8x8 has one node, 16x16 two and 32x32 three.
		for (int i = 0; i < 2; i++) {
			int[] c8 = counts.tx_8x8_count[i];
			int[] c16 = counts.tx_16x16_count[i];
			int[] c32 = counts.tx_32x32_count[i];
			tx_probs_8x8[i][0] = merge(pre.tx_probs_8x8[i][0], c8);
			tx_probs_16x16[i][0] = merge(pre.tx_probs_16x16[i][0], c16[0], c16[1] + c16[2], 20, 128);
			tx_probs_16x16[i][1] = merge(pre.tx_probs_16x16[i][1], c16[1], c16[2], 20, 128);
			// Example: 32x32 counts 4, 3, 2, 1 give node 0 4 against 6, node 1 3 against 3 and
			// node 2 2 against 1.
			tx_probs_32x32[i][0] = merge(pre.tx_probs_32x32[i][0], c32[0], c32[1] + c32[2] + c32[3], 20, 128);
			tx_probs_32x32[i][1] = merge(pre.tx_probs_32x32[i][1], c32[1], c32[2] + c32[3], 20, 128);
			tx_probs_32x32[i][2] = merge(pre.tx_probs_32x32[i][2], c32[2], c32[3], 20, 128);
		}
		for (int i = 0; i < 3; i++)
			mbskip_probs[i] = merge(pre.mbskip_probs[i], counts.skip_counts[i]);

		// The joint tree is one row for both components, while the loop below adapts each of the
		// two components separately.
		mergeTree(VP9Constants.mv_joint_tree, 0, pre.mv_joint_probs, counts.mv_joints, mv_joint_probs, 0);
		for (int i = 0; i < 2; i++) {
			mv_sign[i] = merge(pre.mv_sign[i], counts.mv_sign[i]);
			mergeTree(VP9Constants.mv_class_tree, 0, pre.mv_classes[i], counts.mv_classes[i], mv_classes[i], 0);
			// Only node 0 of each mv_class0 row is adapted, from a two-entry count.
			mv_class0[i][0] = merge(pre.mv_class0[i][0], counts.mv_class0[i]);
			for (int j = 0; j < 10; j++)
				mv_bits[i][j] = merge(pre.mv_bits[i][j], counts.mv_bits[i][j]);
			for (int j = 0; j < 2; j++)
				mergeTree(VP9Constants.mv_fp_tree, 0, pre.mv_class0_fp[i][j], counts.mv_class0_fp[i][j], mv_class0_fp[i][j], 0);
			mergeTree(VP9Constants.mv_fp_tree, 0, pre.mv_fp[i], counts.mv_fp[i], mv_fp[i], 0);
			// Without high precision the hp probabilities keep the values this context already
			// held, not those of pre.
			if (allowHighPrecisionMv) {
				mv_class0_hp[i] = merge(pre.mv_class0_hp[i], counts.mv_class0_hp[i]);
				mv_hp[i] = merge(pre.mv_hp[i], counts.mv_hp[i]);
			}
		}
	}

	/**
	 * Short form for two-entry counts: ct[0] against ct[1] with the mode saturation 20 and factor
	 * 128.
	 */
	private static int merge(int preProb, int[] ct) {
		return merge(preProb, ct[0], ct[1], 20, 128);
	}

	/**
	 * Moves preProb towards the probability the counts show, by a factor that grows with the
	 * number of counts up to countSat. Example: pre 128, counts 10 and 0, saturation 20, factor
	 * 128 give (128 * 192 + 255 * 64 + 128) >> 8 = 160.
	 */
	private static int merge(int preProb, int ct0, int ct1, int countSat, int maxFactor) {
		final int den = ct0 + ct1;
		// No counts means no evidence, so pre is returned unchanged; this also keeps den from
		// being a divisor of zero.
		if (den == 0)
			return preProb;
		// Rounded ct0 / den in 1/256 units, widened to long for the product, then clamped to
		// 1..255 so the result stays a usable probability; counts all in ct0 give 256 before the
		// clamp.
		final int prob = Math.max(1, Math.min(255, (int) (((long) ct0 * 256 + (den >> 1)) / den)));
		// The factor grows linearly until den reaches countSat and then stays at maxFactor;
		// integer division truncates, so den 7 with saturation 20 and factor 128 gives 896 / 20 =
		// 44.
		final int factor = maxFactor * Math.min(den, countSat) / countSat;
		// Weighted blend in 1/256 steps; the + 128 rounds to nearest before the shift.
		return (preProb * (256 - factor) + prob * factor + 128) >> 8;
	}

	/**
	 * Merges the probabilities of tree node pair i and below and returns the count under it. Leaf
	 * -v takes counts[v - leafOffset].
	 */
	private static int mergeTree(int[] tree, int i, int[] preProbs, int[] counts, int[] probs, int leafOffset) {
		// tree holds child pairs at even indexes: a positive entry is the index of the child pair,
		// zero or negative a leaf, and pair i owns probability i >> 1.
		final int l = tree[i];
		final int r = tree[i + 1];
		// Example with tree {0, 2, -1, -2}, offset 0 and counts {5, 3, 2}: pair 2 merges 3 against
		// 2 into probs[1] and returns 5, then pair 0 merges counts[0] = 5 against that 5 into
		// probs[0].
		final int left = l <= 0 ? counts[-l - leafOffset] : mergeTree(tree, l, preProbs, counts, probs, leafOffset);
		final int right = r <= 0 ? counts[-r - leafOffset] : mergeTree(tree, r, preProbs, counts, probs, leafOffset);
		probs[i >> 1] = merge(preProbs[i >> 1], left, right, 20, 128);
		// The sum lets the parent weigh everything below this node as one side of its own
		// decision.
		return left + right;
	}
}
