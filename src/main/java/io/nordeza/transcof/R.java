package io.nordeza.transcof;

/** Application-specific resources. */
public final class R {

  private R() {}

  public static final class color {
    public static int accent = 2131034137;

    public static int background = 2131034142;

    public static int bottom_nav = 2131034147;

    public static int brand = 2131034148;

    public static int brand_dark = 2131034149;

    public static int danger = 2131034164;

    public static int divider = 2131034207;

    public static int intercompte = 2131034214;

    public static int intercompte_tint = 2131034215;

    public static int muted = 2131034870;

    public static int ompay = 2131034873;

    public static int ompay_tint = 2131034874;

    public static int success = 2131034889;

    public static int surface = 2131034890;

    public static int surface_muted = 2131034891;

    public static int switch_track_off = 2131034898;

    public static int text = 2131034899;

    public static int warning = 2131034902;

    public static int wave = 2131034903;

    public static int wave_dark = 2131034904;

    public static int wave_tint = 2131034905;

    private color() {}
  }

  public static final class drawable {
    public static int bg_card = 2131165305;

    public static int bg_icon_round = 2131165306;

    public static int bg_input = 2131165307;

    public static int bg_lane_hero = 2131165308;

    public static int bg_pill = 2131165309;

    public static int bg_ussd = 2131165310;

    public static int card = 2131165319;

    public static int dot = 2131165325;

    public static int ic_alert = 2131165326;

    public static int ic_check = 2131165334;

    public static int ic_home = 2131165337;

    public static int ic_journal = 2131165338;

    public static int ic_launcher = 2131165340;

    public static int ic_ompay = 2131165348;

    public static int ic_settings = 2131165350;

    public static int ic_ussd = 2131165351;

    public static int ic_wave = 2131165352;

    private drawable() {}
  }

  public static final class id {
    public static int accueilCompteurTransferts = 2131230768;

    public static int atCompteur = 2131230798;

    public static int atMoov = 2131230799;

    public static int atMtn = 2131230800;

    public static int atOrange = 2131230801;

    public static int atReseauGroup = 2131230802;

    public static int atSim1 = 2131230803;

    public static int atSim2 = 2131230804;

    public static int atSimGroup = 2131230805;

    public static int atWave = 2131230806;

    public static int bottomNav = 2131230817;

    public static int btnAccessibility = 2131230819;

    public static int btnAddBeneficiary = 2131230820;

    public static int btnBattery = 2131230821;

    public static int btnNotificationAccess = 2131230822;

    public static int btnPreparePayment = 2131230823;

    public static int btnResetCompteur = 2131230824;

    public static int btnRetry = 2131230825;

    public static int btnSaveAutoTransfert = 2131230826;

    public static int btnSaveIntercompte = 2131230827;

    public static int btnSaveOmpay = 2131230828;

    public static int btnSaveWave = 2131230829;

    public static int btnSmsAccess = 2131230830;

    public static int btnUpdate = 2131230831;

    public static int btnUssdAccess = 2131230832;

    public static int btnVerifyNordezaToken = 2131230833;

    public static int icHeroDot = 2131230935;

    public static int icSim1 = 2131230936;

    public static int icSim2 = 2131230937;

    public static int icSimGroup = 2131230938;

    public static int inputAtCode = 2131230947;

    public static int inputAtExpediteurs = 2131230948;

    public static int inputAtMax = 2131230949;

    public static int inputAtMin = 2131230950;

    public static int inputAtModele = 2131230951;

    public static int inputAtNumero = 2131230952;

    public static int inputNordezaSmsToken = 2131230953;

    public static int inputDailyLimit = 2131230954;

    public static int inputIcEchec = 2131230955;

    public static int inputIcMax = 2131230956;

    public static int inputIcMin = 2131230957;

    public static int inputIcPin = 2131230958;

    public static int inputIcSucces = 2131230959;

    public static int inputOmpMax = 2131230960;

    public static int inputOmpPin = 2131230961;

    public static int inputOmpReserve = 2131230962;

    public static int inputOmpSmsSenders = 2131230963;

    public static int inputPhone = 2131230964;

    public static int inputWavePin = 2131230965;

    public static int inputWaveReserve = 2131230966;

    public static int inputWaveSmsSenders = 2131230967;

    public static int journalList = 2131230972;

    public static int journalTabs = 2131230973;

    public static int laneCounters = 2131230977;

    public static int laneDot = 2131230978;

    public static int laneIcon = 2131230979;

    public static int laneIntercompte = 2131230980;

    public static int laneLast = 2131230981;

    public static int laneLink = 2131230982;

    public static int laneOmpay = 2131230983;

    public static int laneStatus = 2131230984;

    public static int laneSubtitle = 2131230985;

    public static int laneSwitch = 2131230986;

    public static int laneTitle = 2131230987;

    public static int laneWave = 2131230988;

    public static int linkJournal = 2131230996;

    public static int listBeneficiaries = 2131230997;

    public static int logDot = 2131231000;

    public static int logMessage = 2131231001;

    public static int logTitle = 2131231002;

    public static int navHome = 2131231062;

    public static int navJournal = 2131231063;

    public static int navSettings = 2131231064;

    public static int readyAccessibility = 2131231116;

    public static int readyBattery = 2131231117;

    public static int readyIcon = 2131231118;

    public static int readyLabel = 2131231119;

    public static int readyOmpay = 2131231120;

    public static int readySms = 2131231121;

    public static int readyUssd = 2131231122;

    public static int readyWave = 2131231123;

    public static int screenHome = 2131231138;

    public static int screenJournal = 2131231139;

    public static int screenSettings = 2131231140;

    public static int sectionIntercompte = 2131231156;

    public static int sectionOmpay = 2131231157;

    public static int sectionWave = 2131231158;

    public static int segIntercompte = 2131231159;

    public static int segOmpay = 2131231160;

    public static int segWave = 2131231161;

    public static int settingsSegments = 2131231165;

    public static int switchAutoTransfert = 2131231198;

    public static int textNordezaTokenStatus = 2131231215;

    public static int textHomeFooter = 2131231217;

    public static int textHomeSubtitle = 2131231218;

    public static int textIcHeroLast = 2131231219;

    public static int textIcHeroState = 2131231220;

    public static int textIcPermissions = 2131231221;

    public static int textJournalLaneHint = 2131231222;

    public static int textJournalSummary = 2131231223;

    public static int textOmpayPackage = 2131231224;

    public static int textPermissionStatus = 2131231225;

    public static int textReadyHint = 2131231226;

    public static int textUpdateStatus = 2131231231;

    public static int textWaveHero = 2131231232;

    public static int textWavePackage = 2131231233;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int item_log_entry = 2131427375;

    public static int screen_home = 2131427433;

    public static int screen_journal = 2131427434;

    public static int screen_settings = 2131427435;

    public static int view_lane_card = 2131427440;

    public static int view_ready_item = 2131427441;

    private layout() {}
  }

  public static final class menu {
    public static int bottom_nav = 2131558400;

    private menu() {}
  }

  public static final class string {
    public static int accessibility_description = 2131689499;

    public static int app_name = 2131689501;

    public static int nav_home = 2131689628;

    public static int nav_journal = 2131689629;

    public static int nav_settings = 2131689630;

    private string() {}
  }

  public static final class style {
    public static int Theme_Transcof = 2131755636;

    public static int Transcof_Help = 2131755751;

    public static int Transcof_Input = 2131755752;

    public static int Transcof_Label = 2131755753;

    public static int Transcof_PrimaryButton = 2131755754;

    public static int Transcof_SecondaryButton = 2131755755;

    public static int Transcof_SectionTitle = 2131755756;

    public static int Transcof_Tab = 2131755757;

    private style() {}
  }

  public static final class xml {
    public static int accessibility_service_config = 2131886080;

    public static int update_file_paths = 2131886081;

    private xml() {}
  }
}
