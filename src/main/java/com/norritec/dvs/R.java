package com.norritec.dvs;

public final class R {
	private R() {}

	public static final class color {
		private color() {}

		public static int ic_launcher_background = 0x7f050035;
	}

	public static final class drawable {
		private drawable() {}

		public static int flag_id = 0x7f070057;
		public static int flagset_ad = 0x7f070058;
		public static int flagset_ae = 0x7f070059;
		public static int flagset_af = 0x7f07005a;
		public static int flagset_ag = 0x7f07005b;
		public static int flagset_ai = 0x7f07005c;
		public static int flagset_al = 0x7f07005d;
		public static int flagset_am = 0x7f07005e;
		public static int flagset_ao = 0x7f07005f;
		public static int flagset_aq = 0x7f070060;
		public static int flagset_ar = 0x7f070061;
		public static int flagset_as = 0x7f070062;
		public static int flagset_at = 0x7f070063;
		public static int flagset_au = 0x7f070064;
		public static int flagset_aw = 0x7f070065;
		public static int flagset_ax = 0x7f070066;
		public static int flagset_az = 0x7f070067;
		public static int flagset_ba = 0x7f070068;
		public static int flagset_bb = 0x7f070069;
		public static int flagset_bd = 0x7f07006a;
		public static int flagset_be = 0x7f07006b;
		public static int flagset_bf = 0x7f07006c;
		public static int flagset_bg = 0x7f07006d;
		public static int flagset_bh = 0x7f07006e;
		public static int flagset_bi = 0x7f07006f;
		public static int flagset_bj = 0x7f070070;
		public static int flagset_bl = 0x7f070071;
		public static int flagset_bm = 0x7f070072;
		public static int flagset_bn = 0x7f070073;
		public static int flagset_bo = 0x7f070074;
		public static int flagset_bq = 0x7f070075;
		public static int flagset_br = 0x7f070076;
		public static int flagset_bs = 0x7f070077;
		public static int flagset_bt = 0x7f070078;
		public static int flagset_bv = 0x7f070079;
		public static int flagset_bw = 0x7f07007a;
		public static int flagset_by = 0x7f07007b;
		public static int flagset_bz = 0x7f07007c;
		public static int flagset_ca = 0x7f07007d;
		public static int flagset_cc = 0x7f07007e;
		public static int flagset_cd = 0x7f07007f;
		public static int flagset_cf = 0x7f070080;
		public static int flagset_cg = 0x7f070081;
		public static int flagset_ch = 0x7f070082;
		public static int flagset_ci = 0x7f070083;
		public static int flagset_ck = 0x7f070084;
		public static int flagset_cl = 0x7f070085;
		public static int flagset_cm = 0x7f070086;
		public static int flagset_cn = 0x7f070087;
		public static int flagset_co = 0x7f070088;
		public static int flagset_cr = 0x7f070089;
		public static int flagset_cu = 0x7f07008a;
		public static int flagset_cv = 0x7f07008b;
		public static int flagset_cw = 0x7f07008c;
		public static int flagset_cx = 0x7f07008d;
		public static int flagset_cy = 0x7f07008e;
		public static int flagset_cz = 0x7f07008f;
		public static int flagset_de = 0x7f070090;
		public static int flagset_dj = 0x7f070091;
		public static int flagset_dk = 0x7f070092;
		public static int flagset_dm = 0x7f070093;
		public static int flagset_do = 0x7f070094;
		public static int flagset_dz = 0x7f070095;
		public static int flagset_ec = 0x7f070096;
		public static int flagset_ee = 0x7f070097;
		public static int flagset_eg = 0x7f070098;
		public static int flagset_eh = 0x7f070099;
		public static int flagset_er = 0x7f07009a;
		public static int flagset_es = 0x7f07009b;
		public static int flagset_et = 0x7f07009c;
		public static int flagset_fi = 0x7f07009d;
		public static int flagset_fj = 0x7f07009e;
		public static int flagset_fk = 0x7f07009f;
		public static int flagset_fm = 0x7f0700a0;
		public static int flagset_fo = 0x7f0700a1;
		public static int flagset_fr = 0x7f0700a2;
		public static int flagset_ga = 0x7f0700a3;
		public static int flagset_gb = 0x7f0700a4;
		public static int flagset_gb_eng = 0x7f0700a5;
		public static int flagset_gb_nir = 0x7f0700a6;
		public static int flagset_gb_sct = 0x7f0700a7;
		public static int flagset_gb_wls = 0x7f0700a8;
		public static int flagset_gd = 0x7f0700a9;
		public static int flagset_ge = 0x7f0700aa;
		public static int flagset_gf = 0x7f0700ab;
		public static int flagset_gg = 0x7f0700ac;
		public static int flagset_gh = 0x7f0700ad;
		public static int flagset_gi = 0x7f0700ae;
		public static int flagset_gl = 0x7f0700af;
		public static int flagset_gm = 0x7f0700b0;
		public static int flagset_gn = 0x7f0700b1;
		public static int flagset_gp = 0x7f0700b2;
		public static int flagset_gq = 0x7f0700b3;
		public static int flagset_gr = 0x7f0700b4;
		public static int flagset_gs = 0x7f0700b5;
		public static int flagset_gt = 0x7f0700b6;
		public static int flagset_gu = 0x7f0700b7;
		public static int flagset_gw = 0x7f0700b8;
		public static int flagset_gy = 0x7f0700b9;
		public static int flagset_hk = 0x7f0700ba;
		public static int flagset_hm = 0x7f0700bb;
		public static int flagset_hn = 0x7f0700bc;
		public static int flagset_hr = 0x7f0700bd;
		public static int flagset_ht = 0x7f0700be;
		public static int flagset_hu = 0x7f0700bf;
		public static int flagset_id = 0x7f0700c0;
		public static int flagset_ie = 0x7f0700c1;
		public static int flagset_il = 0x7f0700c2;
		public static int flagset_im = 0x7f0700c3;
		public static int flagset_in = 0x7f0700c4;
		public static int flagset_io = 0x7f0700c5;
		public static int flagset_iq = 0x7f0700c6;
		public static int flagset_ir = 0x7f0700c7;
		public static int flagset_is = 0x7f0700c8;
		public static int flagset_it = 0x7f0700c9;
		public static int flagset_je = 0x7f0700ca;
		public static int flagset_jm = 0x7f0700cb;
		public static int flagset_jo = 0x7f0700cc;
		public static int flagset_jp = 0x7f0700cd;
		public static int flagset_ke = 0x7f0700ce;
		public static int flagset_kg = 0x7f0700cf;
		public static int flagset_kh = 0x7f0700d0;
		public static int flagset_ki = 0x7f0700d1;
		public static int flagset_km = 0x7f0700d2;
		public static int flagset_kn = 0x7f0700d3;
		public static int flagset_kp = 0x7f0700d4;
		public static int flagset_kr = 0x7f0700d5;
		public static int flagset_kw = 0x7f0700d6;
		public static int flagset_ky = 0x7f0700d7;
		public static int flagset_kz = 0x7f0700d8;
		public static int flagset_la = 0x7f0700d9;
		public static int flagset_lb = 0x7f0700da;
		public static int flagset_lc = 0x7f0700db;
		public static int flagset_li = 0x7f0700dc;
		public static int flagset_lk = 0x7f0700dd;
		public static int flagset_lr = 0x7f0700de;
		public static int flagset_ls = 0x7f0700df;
		public static int flagset_lt = 0x7f0700e0;
		public static int flagset_lu = 0x7f0700e1;
		public static int flagset_lv = 0x7f0700e2;
		public static int flagset_ly = 0x7f0700e3;
		public static int flagset_ma = 0x7f0700e4;
		public static int flagset_mc = 0x7f0700e5;
		public static int flagset_md = 0x7f0700e6;
		public static int flagset_me = 0x7f0700e7;
		public static int flagset_mf = 0x7f0700e8;
		public static int flagset_mg = 0x7f0700e9;
		public static int flagset_mh = 0x7f0700ea;
		public static int flagset_mk = 0x7f0700eb;
		public static int flagset_ml = 0x7f0700ec;
		public static int flagset_mm = 0x7f0700ed;
		public static int flagset_mn = 0x7f0700ee;
		public static int flagset_mo = 0x7f0700ef;
		public static int flagset_mp = 0x7f0700f0;
		public static int flagset_mq = 0x7f0700f1;
		public static int flagset_mr = 0x7f0700f2;
		public static int flagset_ms = 0x7f0700f3;
		public static int flagset_mt = 0x7f0700f4;
		public static int flagset_mu = 0x7f0700f5;
		public static int flagset_mv = 0x7f0700f6;
		public static int flagset_mw = 0x7f0700f7;
		public static int flagset_mx = 0x7f0700f8;
		public static int flagset_my = 0x7f0700f9;
		public static int flagset_mz = 0x7f0700fa;
		public static int flagset_na = 0x7f0700fb;
		public static int flagset_nc = 0x7f0700fc;
		public static int flagset_ne = 0x7f0700fd;
		public static int flagset_nf = 0x7f0700fe;
		public static int flagset_ng = 0x7f0700ff;
		public static int flagset_ni = 0x7f070100;
		public static int flagset_nl = 0x7f070101;
		public static int flagset_no = 0x7f070102;
		public static int flagset_np = 0x7f070103;
		public static int flagset_nr = 0x7f070104;
		public static int flagset_nu = 0x7f070105;
		public static int flagset_nz = 0x7f070106;
		public static int flagset_om = 0x7f070107;
		public static int flagset_pa = 0x7f070108;
		public static int flagset_pe = 0x7f070109;
		public static int flagset_pf = 0x7f07010a;
		public static int flagset_pg = 0x7f07010b;
		public static int flagset_ph = 0x7f07010c;
		public static int flagset_pk = 0x7f07010d;
		public static int flagset_pl = 0x7f07010e;
		public static int flagset_pm = 0x7f07010f;
		public static int flagset_pn = 0x7f070110;
		public static int flagset_pr = 0x7f070111;
		public static int flagset_ps = 0x7f070112;
		public static int flagset_pt = 0x7f070113;
		public static int flagset_pw = 0x7f070114;
		public static int flagset_py = 0x7f070115;
		public static int flagset_qa = 0x7f070116;
		public static int flagset_re = 0x7f070117;
		public static int flagset_ro = 0x7f070118;
		public static int flagset_rs = 0x7f070119;
		public static int flagset_ru = 0x7f07011a;
		public static int flagset_rw = 0x7f07011b;
		public static int flagset_sa = 0x7f07011c;
		public static int flagset_sb = 0x7f07011d;
		public static int flagset_sc = 0x7f07011e;
		public static int flagset_sd = 0x7f07011f;
		public static int flagset_se = 0x7f070120;
		public static int flagset_sg = 0x7f070121;
		public static int flagset_sh = 0x7f070122;
		public static int flagset_si = 0x7f070123;
		public static int flagset_sj = 0x7f070124;
		public static int flagset_sk = 0x7f070125;
		public static int flagset_sl = 0x7f070126;
		public static int flagset_sm = 0x7f070127;
		public static int flagset_sn = 0x7f070128;
		public static int flagset_so = 0x7f070129;
		public static int flagset_sr = 0x7f07012a;
		public static int flagset_ss = 0x7f07012b;
		public static int flagset_st = 0x7f07012c;
		public static int flagset_sv = 0x7f07012d;
		public static int flagset_sx = 0x7f07012e;
		public static int flagset_sy = 0x7f07012f;
		public static int flagset_sz = 0x7f070130;
		public static int flagset_tc = 0x7f070131;
		public static int flagset_td = 0x7f070132;
		public static int flagset_tf = 0x7f070133;
		public static int flagset_tg = 0x7f070134;
		public static int flagset_th = 0x7f070135;
		public static int flagset_tj = 0x7f070136;
		public static int flagset_tk = 0x7f070137;
		public static int flagset_tl = 0x7f070138;
		public static int flagset_tm = 0x7f070139;
		public static int flagset_tn = 0x7f07013a;
		public static int flagset_to = 0x7f07013b;
		public static int flagset_tr = 0x7f07013c;
		public static int flagset_tt = 0x7f07013d;
		public static int flagset_tv = 0x7f07013e;
		public static int flagset_tw = 0x7f07013f;
		public static int flagset_tz = 0x7f070140;
		public static int flagset_ua = 0x7f070141;
		public static int flagset_ug = 0x7f070142;
		public static int flagset_um = 0x7f070143;
		public static int flagset_us = 0x7f070144;
		public static int flagset_uy = 0x7f070145;
		public static int flagset_uz = 0x7f070146;
		public static int flagset_va = 0x7f070147;
		public static int flagset_vc = 0x7f070148;
		public static int flagset_ve = 0x7f070149;
		public static int flagset_vg = 0x7f07014a;
		public static int flagset_vi = 0x7f07014b;
		public static int flagset_vn = 0x7f07014c;
		public static int flagset_vu = 0x7f07014d;
		public static int flagset_wf = 0x7f07014e;
		public static int flagset_ws = 0x7f07014f;
		public static int flagset_xk = 0x7f070150;
		public static int flagset_ye = 0x7f070151;
		public static int flagset_yt = 0x7f070152;
		public static int flagset_za = 0x7f070153;
		public static int flagset_zm = 0x7f070154;
		public static int flagset_zw = 0x7f070155;
		public static int ic_channel_legacy = 0x7f07015c;
		public static int ic_connect = 0x7f07015d;
		public static int ic_globe = 0x7f07015e;
		public static int ic_list_alt = 0x7f07015f;
		public static int ic_network = 0x7f070160;
		public static int ic_parrot = 0x7f070161;
		public static int ic_plus = 0x7f070162;
		public static int ic_power_std = 0x7f070163;
		public static int ic_radio_legacy = 0x7f070164;
		public static int ic_setting_legacy = 0x7f070165;
		public static int ic_speaker_mute = 0x7f070166;
		public static int ic_speaker_on = 0x7f070167;
		public static int ic_star_off = 0x7f070168;
		public static int ic_star_on = 0x7f070169;
		public static int ic_tab_channel = 0x7f07016a;
		public static int ic_tab_globe = 0x7f07016b;
		public static int ic_tab_online = 0x7f07016c;
		public static int ic_tab_profil = 0x7f07016d;
		public static int ic_tab_talkgroup = 0x7f07016e;
		public static int ic_tune = 0x7f07016f;
		public static int ic_walkie_talkie = 0x7f070170;
		public static int tv_banner = 0x7f070181;
	}

	public static final class font {
		private font() {}

		public static int agencyr = 0x7f080000;
		public static int digital_caller = 0x7f080001;
		public static int dseg14modern_bold = 0x7f080002;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int ic_launcher = 0x7f0d0000;
		public static int ic_launcher_foreground = 0x7f0d0001;
		public static int ic_launcher_round = 0x7f0d0002;
	}

	public static final class raw {
		private raw() {}

		public static int intro_1 = 0x7f0e0000;
		public static int intro_2 = 0x7f0e0001;
		public static int intro_3 = 0x7f0e0002;
		public static int intro_4 = 0x7f0e0003;
		public static int intro_5 = 0x7f0e0004;
		public static int intro_6 = 0x7f0e0005;
		public static int intro_7 = 0x7f0e0006;
		public static int intro_8 = 0x7f0e0007;
		public static int intro_9 = 0x7f0e0008;
		public static int isrg_root_x1 = 0x7f0e0009;
		public static int outro_1 = 0x7f0e000a;
		public static int outro_2 = 0x7f0e000b;
		public static int outro_3 = 0x7f0e000c;
		public static int outro_4 = 0x7f0e000d;
		public static int outro_5 = 0x7f0e000e;
		public static int outro_6 = 0x7f0e000f;
		public static int outro_7 = 0x7f0e0010;
		public static int outro_8 = 0x7f0e0011;
		public static int outro_9 = 0x7f0e0012;
	}

	public static final class string {
		private string() {}

		public static int app_name = 0x7f0f001c;
		public static int ptt_a11y_description = 0x7f0f0024;
		public static int ptt_a11y_label = 0x7f0f0025;
	}

	public static final class style {
		private style() {}

		public static int Theme_NORRITEC = 0x7f10010f;
	}

	public static final class xml {
		private xml() {}

		public static int file_paths = 0x7f120000;
		public static int network_security_config = 0x7f120001;
		public static int ptt_accessibility = 0x7f120002;
	}
}
