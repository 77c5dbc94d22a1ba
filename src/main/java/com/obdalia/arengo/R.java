package com.obdalia.arengo;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ground = 0x7f020004;

    public static int ink = 0x7f020005;

    public static int launcher_background = 0x7f020006;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f040006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int about = 0x7f090000;

    public static int about_body = 0x7f090001;

    public static int about_company = 0x7f090002;

    public static int about_version = 0x7f090003;

    public static int app_name = 0x7f090007;

    public static int back = 0x7f090008;

    public static int banner_linked = 0x7f090009;

    public static int banner_linked_conflicts = 0x7f09000a;

    public static int banner_linked_never = 0x7f09000b;

    public static int banner_linked_other_account = 0x7f09000c;

    public static int banner_linked_signed_out = 0x7f09000d;

    public static int banner_local_only = 0x7f09000e;

    public static int body_hint = 0x7f09000f;

    public static int cancel = 0x7f090017;

    public static int chats = 0x7f090018;

    public static int chats_body = 0x7f090019;

    public static int chats_title = 0x7f09001a;

    public static int check_again = 0x7f09001b;

    public static int choose_page = 0x7f09001c;

    public static int conflict = 0x7f09001f;

    public static int conflict_changed_both = 0x7f090020;

    public static int conflict_choice = 0x7f090021;

    public static int conflict_removed_here = 0x7f090022;

    public static int conflict_removed_on_workspace = 0x7f090023;

    public static int conflict_title = 0x7f090024;

    public static int conflict_workspace_version = 0x7f090025;

    public static int conflicts_title = 0x7f090026;

    public static int connect = 0x7f090027;

    public static int connect_and_sync = 0x7f090028;

    public static int connect_approve_body = 0x7f090029;

    public static int connect_approve_title = 0x7f09002a;

    public static int connect_as = 0x7f09002b;

    public static int connect_checking = 0x7f09002c;

    public static int connect_checking_body = 0x7f09002d;

    public static int connect_connected = 0x7f09002e;

    public static int connect_local_body = 0x7f09002f;

    public static int connect_local_preview = 0x7f090030;

    public static int connect_not_reached = 0x7f090031;

    public static int connect_not_reached_body = 0x7f090032;

    public static int connect_pages = 0x7f090033;

    public static int connect_pages_body = 0x7f090034;

    public static int connect_pages_loading = 0x7f090035;

    public static int connect_pages_new_folder = 0x7f090036;

    public static int connect_pages_no_folders = 0x7f090037;

    public static int connect_pages_where = 0x7f090038;

    public static int connect_signed_out = 0x7f090039;

    public static int connect_starting = 0x7f09003a;

    public static int connect_starting_body = 0x7f09003b;

    public static int connect_title = 0x7f09003c;

    public static int connect_waiting = 0x7f09003d;

    public static int connect_workspace = 0x7f09003e;

    public static int discard_typing = 0x7f090041;

    public static int disconnect = 0x7f090042;

    public static int disconnect_body = 0x7f090043;

    public static int disconnect_title = 0x7f090044;

    public static int empty_page = 0x7f090046;

    public static int keep_both = 0x7f090049;

    public static int keep_mine = 0x7f09004a;

    public static int launcher = 0x7f09004b;

    public static int launcher_note = 0x7f09004c;

    public static int memory = 0x7f09008f;

    public static int missing = 0x7f090090;

    public static int missing_choice = 0x7f090091;

    public static int missing_title = 0x7f090092;

    public static int new_page = 0x7f090094;

    public static int no_pages = 0x7f090095;

    public static int no_pages_detail = 0x7f090096;

    public static int not_saved = 0x7f090097;

    public static int open_website = 0x7f090099;

    public static int pages = 0x7f09009a;

    public static int pages_last_sync = 0x7f09009b;

    public static int pages_linked = 0x7f09009c;

    public static int pages_local_only = 0x7f09009d;

    public static int pages_never_synced = 0x7f09009e;

    public static int pages_other_account = 0x7f09009f;

    public static int pages_scope_note = 0x7f0900a0;

    public static int pages_section = 0x7f0900a1;

    public static int pages_sign_in_first = 0x7f0900a2;

    public static int pages_unavailable = 0x7f0900a3;

    public static int remove = 0x7f0900a6;

    public static int remove_body = 0x7f0900a7;

    public static int remove_title = 0x7f0900a8;

    public static int save_as_new = 0x7f0900a9;

    public static int saved_here = 0x7f0900aa;

    public static int sign_in = 0x7f0900ac;

    public static int sign_out = 0x7f0900ad;

    public static int sign_out_note = 0x7f0900ae;

    public static int state_checking = 0x7f0900b0;

    public static int state_connected = 0x7f0900b1;

    public static int state_local_only = 0x7f0900b3;

    public static int state_not_reached = 0x7f0900b4;

    public static int state_signed_out = 0x7f0900b7;

    public static int state_signing_in = 0x7f0900b8;

    public static int state_waiting = 0x7f0900b9;

    public static int sync_now = 0x7f0900bc;

    public static int syncing = 0x7f0900bd;

    public static int take_workspace = 0x7f0900bf;

    public static int title_hint = 0x7f0900c1;

    public static int use_saved = 0x7f0900c4;
  }

  public static final class style {
    private style() {}

    public static int Theme_Arengo = 0x7f0a0009;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0c0000;

    public static int data_extraction_rules = 0x7f0c0001;
  }
}
