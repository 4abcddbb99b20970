/*
 * Groups per-context integer tally arrays, one public final field per array, all allocated by the
 * no-argument constructor. Each field keeps its array for the object's life, while the entries
 * stay writable by any holder of the object.
 */
package data.vp9;

public class ContextCounts {
	public final int[][] y_mode_counts;
	public final int[][] uv_mode_counts;
	public final int[][] partition_counts;
	public final int[][] skip_counts;
	public final int[][] tx_32x32_count;
	public final int[][] tx_16x16_count;
	public final int[][] tx_8x8_count;
	public final int[][] intra_inter_count;
	/**
	 * coeff_counts has the same leading dimensions as eob_branch_count, plus one extra innermost
	 * index of size 4.
	 */
	public final int[][][][][] eob_branch_count;
	public final int[][][][][][] coeff_counts;
	public final int[][] comp_inter_count;
	public final int[][] comp_ref_count;
	public final int[][][] single_ref_count;
	public final int[][] inter_mode_counts;
	public final int[][] switchable_interp_count;
	public final int[] mv_joints;
	public final int[][] mv_sign;
	public final int[][] mv_classes;
	public final int[][] mv_class0;
	public final int[][][] mv_bits;
	public final int[][][] mv_class0_fp;
	public final int[][] mv_fp;
	public final int[][] mv_class0_hp;
	public final int[][] mv_hp;
	
	/**
	 * Java zero-fills new int arrays, so a fresh object starts with every tally at zero; mv_joints
	 * is the only one-dimensional array.
	 */
	public ContextCounts() {
		y_mode_counts = new int[4][10];
		uv_mode_counts = new int[10][10];
		partition_counts = new int[16][4];
		skip_counts = new int[3][2];
		tx_32x32_count = new int[2][4];
		tx_16x16_count = new int[2][3];
		tx_8x8_count = new int[2][2];
		intra_inter_count = new int[4][2];
		eob_branch_count = new int[4][2][2][6][6];
		coeff_counts = new int[4][2][2][6][6][4];
		comp_inter_count = new int[5][2];
		comp_ref_count = new int[5][2];
		single_ref_count = new int[5][2][2];
		inter_mode_counts = new int[7][4];
		switchable_interp_count = new int[4][3];
		mv_joints = new int[4];
		mv_sign = new int[2][2];
		mv_classes = new int[2][11];
		mv_class0 = new int[2][2];
		mv_bits = new int[2][10][2];
		mv_class0_fp = new int[2][2][4];
		mv_fp = new int[2][4];
		mv_class0_hp = new int[2][2];
		mv_hp = new int[2][2];
	}
}
