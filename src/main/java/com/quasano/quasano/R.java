package com.quasano.quasano;

public final class R {
    public static final class array {
        public static final int coinModes=0x7f010000;
        public static final int colors=0x7f010001;
        public static final int friendsDialogOptions=0x7f010002;
    }
    public static final class drawable {
        public static final int blacklogo=0x7f020000;
        public static final int e1=0x7f020001;
        public static final int e10=0x7f020002;
        public static final int e11=0x7f020003;
        public static final int e12=0x7f020004;
        public static final int e13=0x7f020005;
        public static final int e14=0x7f020006;
        public static final int e15=0x7f020007;
        public static final int e16=0x7f020008;
        public static final int e17=0x7f020009;
        public static final int e18=0x7f02000a;
        public static final int e19=0x7f02000b;
        public static final int e2=0x7f02000c;
        public static final int e20=0x7f02000d;
        public static final int e21=0x7f02000e;
        public static final int e3=0x7f02000f;
        public static final int e4=0x7f020010;
        public static final int e5=0x7f020011;
        public static final int e6=0x7f020012;
        public static final int e7=0x7f020013;
        public static final int e8=0x7f020014;
        public static final int e9=0x7f020015;
        public static final int ic_launcher=0x7f020016;
        public static final int icon=0x7f020017;
        public static final int icon_small=0x7f020018;
        public static final int logo=0x7f020019;
        public static final int logo_on_white=0x7f02001a;
        public static final int online_dot=0x7f02001b;
        public static final int profile=0x7f02001c;
    }
    public static final class id {

        public static final int actionsList=0x7f030000;
        public static final int addFriendInput=0x7f030001;
        public static final int betAmount=0x7f030002;
        public static final int betDec=0x7f030003;
        public static final int betInc=0x7f030004;
        public static final int coinModeChoose=0x7f030005;
        public static final int colorChoose=0x7f030006;
        public static final int cust_view=0x7f030007;
        public static final int fpGame=0x7f030008;
        public static final int friendAvatar=0x7f030009;
        public static final int friendCheck=0x7f03000a;
        public static final int friendName=0x7f03000b;
        public static final int friendOnline=0x7f03000c;
        public static final int gridview=0x7f03000d;
        public static final int message=0x7f03000e;
        public static final int modeSelect=0x7f03000f;
        public static final int newAccount=0x7f030010;
        public static final int p1Color=0x7f030011;
        public static final int p1Name=0x7f030012;
        public static final int p2Color=0x7f030013;
        public static final int p2Name=0x7f030014;
        public static final int p3=0x7f030015;
        public static final int p3Color=0x7f030016;
        public static final int p3Name=0x7f030017;
        public static final int p4=0x7f030018;
        public static final int p4Color=0x7f030019;
        public static final int p4Name=0x7f03001a;
        public static final int password=0x7f03001b;
        public static final int searchInput=0x7f03001c;
        public static final int searchResults=0x7f03001d;
        public static final int tpGame=0x7f03001e;
        public static final int username=0x7f03001f;
    }
    public static final class layout {
        public static final int add_friend=0x7f040000;
        public static final int choose_action=0x7f040001;
        public static final int emoji_dialog=0x7f040002;
        public static final int friend2_row=0x7f040003;
        public static final int friend_row=0x7f040004;
        public static final int friends_dialog=0x7f040005;
        public static final int local_dialog1=0x7f040006;
        public static final int local_dialog2=0x7f040007;
        public static final int login_dialog=0x7f040008;
        public static final int message_dialog=0x7f040009;
        public static final int online_dialog=0x7f04000a;
        public static final int row=0x7f04000b;
        public static final int simple_row=0x7f04000c;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int GdxTheme=0x7f060000;
    }
}
