/*
 * Holds static lookup tables that describe data zones by zone number; the class has no behaviour
 * beyond a constructor that blocks instantiation. Three arrays share one index running from 0 to
 * 53. zonesNames gives a zone's name, zonesStruct gives its field layout as groups of letters each
 * ended by a space, and zonesInfos gives the ordered list of its fields, each with a check name
 * and a status string. For most zones the number of layout groups equals the number of field rows,
 * so the k-th group lines up with the k-th field: famille, for example, has nine groups and nine
 * rows, from ASS-MAC to GST-CDA. Three display tables each hold rows of zone name, field name, a
 * type (empty, TEXT or DATE) and a label text, and each ends with a row whose four columns are all
 * empty. All the tables are package-private, non-final static arrays, so any class in the package
 * can read them and can also replace or change them.
 */
package fr.beldarel.service_smartvitale;

// This class holds the definition for every zone
final class LogicStructures {
	
	/**
	 * The constructor is private so no other class can create an instance; the class offers
	 * nothing but its static arrays.
	 */
	private LogicStructures() {
		// Throwing here also stops an instance from being made through reflection or from inside
		// the class itself, because any call to the constructor fails at once.
		throw new AssertionError();
	}
	
	/**
	 * Zone names by zone number. The position of a name is the index to use in zonesStruct and
	 * zonesInfos, which both hold 54 entries in the same order. Positions 19 to 29 and 33 to 50
	 * hold empty strings and line up with empty layouts and empty field lists. As a result, E128,
	 * E111 and E112 sit at 30, 31 and 32, and mapping, signature_OP and admin_carte sit at 51 to
	 * 53. Adding a zone means filling the same slot in all three arrays. Inserting or removing an
	 * entry in only one array shifts every later zone there but not in the others, so the tables
	 * no longer line up.
	 */
	static String[] zonesNames = {
		"famille",
		"ETM_Famille",
		"benef",
		"mutuelle_benef",
		"transcard",
		"netlink",
		"nom_patronyme",
		"NIR",
		"adresse",
		"compl_ETM_benef",
		"compl_mutu",
		"service_AMO_famille",
		"service_AMO_benef",
		"at",
		"amc",
		"ruf_famille",
		"compl_benef_AMO",
		"commune_compl",
		"compl_benef",
		"",//19
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",//29
		"E128", //30
		"E111", //31
		"E112", //32
		"", //33
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"", //50
		"mapping",
		"signature_OP",
		"admin_carte" //53
	};
	
	// Field layout of each zone, in the same order as zonesNames
	static String[] zonesStruct = {
		"nnnnnnnnnnnnnn NN N NNN NNNN nnnnnn BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB B A ",//famille
		"B B N N N nnnnnn nnnnnn nnnnnn ",//ETM_famille
		"B B BBBB N n n nnnnnn N N nnnnnn nnnnnn nnnnnn nnnnnn AAAAAAAAAAAAAAAA AAAAAAAAAAAAAAAAAAAAAAAAAA ",//benef
		"B BBBBBBBB BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB nnnnnnnn nnnn NN ",//mutuelle_benef
		"N NNN NNNNNNNN nnn nnnnnnnn nnnnnnnn A ",//transcard
		"N NNN NNNNNNNN nnn nnnnnnnn nnnnnnnn A ",//netlink
		"AAAAAAAAAAAAAAAAAAAAAAAAAA ",//nom_patronyme
		"aaaaaaaaaaaaa nnnnnnnn ",//NIR
		"aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa ",//adresse
		"NN nnnnnnnn nnnnnnnn NN nnnnnnnn nnnnnnnn ",//compl_ETM_benef
		"nn nnnnnnnn nnnnnnnn a aaaaaaaaaaaaaaaaa a ",//compl_mutu
		"NN nnnnnnnn nnnnnnnn ",//service_AMO_famille
		"NN nnnnnnnn nnnnnnnn ",//service_AMO_benef
		"NNNNNNNNN A N NNNNNNNNN NNNNNNNNN A N NNNNNNNNN NNNNNNNNN A N NNNNNNNNN ",//at
		"aaaaaaaaaa aaaaaaaaaaaaaaaaaaa aaaaaaaa nn nnnnnnnn nnnnnnnn AA aaa aaaaaaaaaaaaaaaaaaaa a a aaaaaaaaaaaaaaaaa ",//amc
		"aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa ",//ruf_famille
		"a aaaaaaaaaaaaaaaaaaaaaaaaaaaaa ",//compl_benef_AMO
		"aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa ",//commune_compl
		"BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BBB ",//compl_benef
		"", //19
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",//29
		"NNNNNNN NNNNNNN NNNNNNN NNNNNNN NNNNNNN NNNNNNN nnnnnnnn nnnnnnnn nnnnnnnn A AAA ",//E128
		"nnnnnnnn nnnnnnnn nnnnnnnn A NNN ",//E111
		"N NNNNNNNN NNN nnnnnnnn nnnnnnnn A ",//E112
		"",//33
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",//50
		"N NNN ",//mapping
		"BBBBBBBBBBBBBBBBBBBBBBBBBBBBBB BBBBBBBBBBBBBBBBBBBBBBBBB N NNNNNN ",//signature_OP
		"NNNNNNNN N aaaaaaaaaaaaaaaaaaaaaaaa " //admin_carte
	};
	
	/***********************************************************************************************************************************************
	 *                                                                     Info Structs                                                            *
	 **********************************************************************************************************************************************/
	
	//zone,champ,type,label
	static String[][] zonesFamilleDisplay = new String[][] {
			{"famille", "RGG-COD", "TEXT", ""},
			{"famille", "RGG-COD", "", "Régime : "},
			{"famille", "NIR-ASS", "", "N° Sécurité Sociale: "},
			{"famille", "GST-ASS", "", "Code gestion : "},
			{"famille", "CAI-ASS", "", ""},
			{"famille", "RTT-UGE", "", ""},
			{"famille", "GST-ASS", "TEXT", ""}, 
			{"adresse", "ADR-LNX", "", "Adresse :"}, 
			{"at", "ORG-GE1", "", "Gestionnaire AT1 : "}, 	
			{"at", "GST-CA1", "", "Code gestion : AT1 : "}, 
			{"at", "IDT-AT1", "", "Identifiant AT1 : "}, 	 	
			{"at", "ORG-GE2", "", "Gestionnaire AT2 : "}, 	
			{"at", "GST-CA2", "", "Code gestion : AT2 : "}, 
			{"at", "IDT-AT2", "", "Identifiant AT2 : "}, 	 	
			{"at", "ORG-GE3", "", "Gestionnaire AT3 : "}, 	
			{"at", "GST-CA3", "", "Code gestion : AT3 : "}, 
			{"at", "IDT-AT3", "", "Identifiant AT3 : "}, 	 	
			{"service_AMO_famille", "COD-SEF", "", ""}, 
			{"famille", "EXP-FOR", "TEXT", ""},
			{"famille", "EXP-TYP", "TEXT", ""},
			{"famille", "FRM-DAT", "TEXT", ""},
			{"famille", "RGE-ART", "TEXT", ""},
			{"famille", "VAL-PER", "TEXT", ""},
			{"", "", "", ""}
	};
	
	 
	//zone,champ,type,label
	static String[][] zonesCarteDisplay = new String[][] {
			{"fabricant", "CARD-TYPE", "", ""},
			{"admin_carte", "FDV-CRT", "DATE", "Carte valide jusqu'au : "},
			{"fabricant", "SERIE", "", "N° série : "},
			{"", "", "", ""}
	};
	
	//zone,champ,type,label
	static String[][] zonesBenefDisplay = new String[][] {
			{"benef", "NOM-PAT", "", "Nom de famille : "}, 	
			{"benef", "NOM-USG", "", "Nom usuel : "}, 	 	
			{"benef", "PRM-USG", "", "Prénom : "}, 	 		
			{"benef", "NAI-BEN", "DATE", "Né(e) le "},	 			
			{"benef", "BEN-RNG", "", "Rang de naissance : "}, 	
			{"benef", "BEN-QLT", "", ""}, 	 					
			{"benef", "AM_DAMO", "TEXT", ""}, 	 					
			{"benef", "AM_DAMO70", "", "Droits : "}, 	 			
			{"NIR", "NIR-CER", "", "NIR Certifié : "},	 			
			{"NIR", "DAT-CER", "DATE", "Date certification : "}, 	
			{"benef", "MEDECIN-DECLARE", "", "Médecin traitant : "}, 
			{"benef", "SPEC-RGG", "TEXT", ""}, 					
			{"benef", "SITUATION-PART-LIB", "", ""}, 
			{"benef", "SITUATION-PART-PER", "TEXT", ""}, 					
			{"benef", "NUMERO-MUTUELLE", "", "Identification mutuelle : "}, 
			{"benef", "PERIODE-DROITS-MUT", "TEXT", ""}, 															
			{"benef", "BEN-CPL-NU2", "", "N° AMC format B2 : "}, 	
			{"benef", "BEN-CPL-EDI", "", "N° AMC format EDI : "}, 	
			{"benef", "BEN-ADH-NUM", "", "N° adhérent : "}, 	 		
			{"benef", "PERIODE-DROITS-AMC", "TEXT", ""}, 					
			{"", "", "", ""}
	};
	
	// per zone: field name, check to apply, check status
	static String[][][] zonesInfos = new String[][][]{
		new String[][] {
			{"ASS-MAC", "CheckMatricule", "INVALID"},
			{"RGG-COD", "VIT_REG", "INVALID"},	    	
			{"GST-CDN", "CheckIsNumeric", "INVALID"},
			{"RTT-CAI", "CheckIsNumeric", "INVALID"},			
			{"RTT-UGE", "CheckIsNumeric", "INVALID"},			    	
			{"JOD-DRD", "CheckDateIfSet", "INVALID"},   //Date début d'affectation
			{"JOD-BIT", "", ""},  						//Bitmap des droits
			{"PER-OVD", "", ""},                       //Périodicité ouverture
			{"GST-CDA", "", ""},				
		},  //zone famille
		new String[][]{
			{"CHA-ANN", "", ""},
			{"ASS-BEN", "", ""},
			{"MTM-NAT", "", ""},
			{"MTM-NAT2", "", ""},
			{"MTM-NAT3", "", ""},
			{"MTM-DRD", "CheckETMDateAAMMJJ", ""},
			{"MTM-DRF", "CheckETMDateAAMMJJ", ""},
			{"MTM-DRP", "CheckETMDateAAMMJJ", ""}, 
		},  //zone ETM famille
		new String[][]{
			{"CHA-ANN", "", ""},
			{"ASS-BEN", "", ""},
			{"JQL-BIT", "", ""},
			{"ETM-NAT", "", ""},
			{"NAI-DSI", "", ""},
			{"NAI-USI", "", ""},
			{"NAI-DRI", "CheckLunarDate", "INVALID"},
			{"BEN-RNG", "CheckValueBetween1And9", "INVALID"},
			{"BEN-QLT", "CheckValueBetween0And9", "INVALID"},
			{"JQL-DRF", "CheckLunarDateIfSet", "INVALID"},
			{"ETM-DRD", "CheckETMDateAAMMJJ", ""},
			{"ETM-DRF", "CheckETMDateAAMMJJ", ""},
			{"ETM-DRP", "CheckETMDateAAMMJJ", ""},
			{"PRM-USG", "Remove5F5B", ""},
			{"NOM-USG", "Remove5F5B", ""},
		},  //zone benef
		new String[][]{
			{"CHA-ANN", "", ""},
			{"CTT-TYP", "", ""},
			{"JOD-BIT", "", ""},
			{"MUT-NUM", "CheckIsNumeric09", "PASS"},
			{"ADH-DAT", "CheckDate", "PASS"},
			{"BEN-RGN", "", ""},
		},  //zone mutuelle bénéficiaire
		new String[][]{
			{"EXP-TYP", "CheckTransTypeExperimentation", "PASS"},
			{"FRM-NUM", "CheckIsNumeric", "PASS"},
			{"FRM-DAT", "CheckDate", "PASS"},
			{"RGE-ART", "CheckNumeric", "PASS"},
			{"VAL-DEB", "CheckDate", "PASS"},
			{"VAL-FIN", "CheckDate", "PASS"},
			{"ASS-ACT", "CheckIsAlphabetic", "PASS"},
		},  //zone TRANSCARD
		new String[][]{
			{"EXP-TYP", "CheckNetlinkTypeExperimentation", "PASS"},
			{"FRM-NUM", "CheckIsNumeric", "PASS"},
			{"FRM_DAT", "CheckDate", "PASS"},
			{"RGE-ART", "CheckIsNumeric", "PASS"},
			{"VAL-DEB", "CheckIsNumeric", "PASS"},
			{"VAL-FIN", "CheckIsNumeric", "PASS"},
			{"ASS-ACT", "CheckIsAlphabetic", "PASS"},
		},  //zone NETLINK
		new String[][]{
			{"NOM-PAT", "Remove5F5B", ""},
		},  //zone nom patronymique
		new String[][]{
			{"NIR-CER", "", ""},
			{"DAT-CER", "CheckDateOrRemove", ""},
		},  //zone NIR
		new String[][]{
			{"ADR-LNX", "CheckAddress", ""},
			{"ADR-LN1", "CheckDelimiteurOrIgnore", ""},
			{"ADR-SEP1", "", ""},
			{"ADR-LN2", "CheckDelimiteurOrIgnore", ""},
			{"ADR-SEP2", "", ""},
			{"ADR-LN3", "CheckDelimiteurOrIgnore", ""},
			{"ADR-SEP3", "", ""},
			{"ADR-LN4", "CheckDelimiteurOrIgnore", ""},
			{"ADR-SEP4", "", ""},
			{"ADR-LN5", "CheckDelimiteurOrIgnore", ""},
			{"ADR-FIN", "", ""},
		},  //zone adresse
		new String[][]{
			{"EX1-NAT", "CheckIsNumeric", "PASS"},
			{"EX1-DRD", "CheckDate", "PASS"},
			{"EX1-DRF", "CheckDate", "PASS"},
			{"EX2-NAT", "CheckIsNumeric", "PASS"},
			{"EX2-DRD", "CheckDate", "PASS"},
			{"EX2-DRF", "CheckDate", "PASS"},
		},  //zone exonérations
		new String[][]{
			{"TRT-MUT", "CheckIsNumeric", "PASS"},
			{"MUT-DEB", "CheckDate", "PASS"},
			{"MUT-FIN", "CheckDate", "PASS"},
			{"TYP-MYT", "", ""},
			{"SER-MUT", "", ""},
			{"IND-STS", "", ""},
		},  //zone mutuelle
		new String[][]{
			{"COD-SEF", "", ""},
			{"DEB-SEF", "CheckDate", "PASS"},
			{"FIN-SEF", "CheckDate", "PASS"},
		},  //COD-SEF service AMO famille
		new String[][]{
			{"COD-SEB", "", ""},
			{"DEB-SEB", "CheckDate", "PASS"},
			{"FIN-SEB", "CheckDate", "PASS"},
		},  //COD-SEB service AMO bénéficiaire
		new String[][]{
			{"ORG-GE1", "", ""},
			{"GST-CA1", "", ""},
			{"GST-CN1", "", ""},
			{"IDT-AT1", "", ""},
			{"ORG-GE2", "", ""},
			{"GST-CA2", "", ""},
			{"GST-CN2", "", ""},
			{"IDT-AT2", "", ""},
			{"ORG-GE3", "", ""},
			{"GST-CA3", "", ""},
			{"GST-CN3", "", ""},
			{"IDT-AT3", "", ""},
		},  //zone accident du travail
		new String[][]{
			{"CPL-NU2", "", ""},
			{"CPL-EDI", "", ""},
			{"ADH-NUM", "", ""},
			{"TRT-AMC", "", ""},
			{"CPL-DEB", "", ""},
			{"CPL-FIN", "", ""},
			{"ROU-FLX", "", ""},
			{"IDT-HOT", "", ""},
			{"NOM-DOM", "", ""},
			{"IND-STS", "", ""},
			{"TYP-SER", "", ""},
			{"SEB-CRT", "", ""},
		},  //zone AMC
		new String[][]{
			{"RUF", "", ""},
		},  //zone RUF famille
		new String[][]{
			{"COD-TRA", "", ""},
			{"RUF-BENAMO", "", ""},
		},  //zone compl benef AMO
		new String[][]{
			{"DAT-COMP", "", ""},
		},  //commune complément
		new String[][]{
			{"COD-ACC1", "", ""},
			{"RUF-BEN1", "", ""},
			{"COD-ACC2", "", ""},
			{"RUF-BEN2", "", ""},
			{"COD-ACC3", "", ""},
			{"RUF-BEN3", "", ""},
			{"COD-ACC4", "", ""},
			{"RUF-BEN4", "", ""},
			{"COD-ACC5", "", ""},
			{"RUF-BEN5", "", ""},
			{"COD-ACC6", "", ""},
			{"RUF-BEN6", "", ""},
			{"COD-ACC7", "", ""},
			{"RUF-BEN7", "", ""},
			{"COD-ACC8", "", ""},
			{"RUF-BEN8", "", ""},
			{"COD-ACC9", "", ""},
			{"RUF-BEN9", "", ""},
			{"COD-ACC10", "", ""},
			{"RUF-BEN10", "", ""},
			{"COD-ACC11", "", ""},
			{"RUF-BEN11", "", ""},
			{"COD-ACC12", "", ""},
			{"RUF-BEN12", "", ""},
			{"COD-ACC13", "", ""},
			{"RUF-BEN13", "", ""},
			{"COD-ACC14", "", ""},
			{"RUF-BEN14", "", ""},
			{"COD-ACC15", "", ""},
			{"RUF-BEN15", "", ""},
			{"COD-ACC16", "", ""},
			{"RUF-BEN16", "", ""},
			{"COD-ACC17", "", ""},
			{"RUF-BEN17", "", ""},
			{"COD-ACC18", "", ""},
			{"RUF-BEN18", "", ""},
			{"COD-ACC19", "", ""},
			{"RUF-BEN19", "", ""},
			{"RUF-COMPBEN", "", ""},
		},  //compl benef
		new String[][]{}, // 19
		new String[][]{}, // 20
		new String[][]{}, // 21
		new String[][]{}, // 22
		new String[][]{}, // 23
		new String[][]{}, // 24
		new String[][]{}, // 25
		new String[][]{}, // 26
		new String[][]{}, // 27
		new String[][]{}, // 28
		new String[][]{}, // 29
		new String[][]{
			{"BN1-E28", "NotNull", "PASS"},
			{"BN2-E28", "", ""},
			{"BN3-E28", "", ""},
			{"BN4-E28", "", ""},
			{"BN5-E28", "", ""},
			{"BN6-E28", "", ""},
			{"ETA-E28", "CheckDate", "PASS"},
			{"DEB-E28", "CheckDate", "PASS"},
			{"FIN-E28", "CheckDate", "PASS"},
			{"ACT-E28", "", ""},
			{"PAY-E28", "", ""},
			},//e128
		new String[][]{
			{"ETA-E11", "CheckDate", "PASS"},
			{"DEB-E11", "CheckDate", "PASS"},
			{"FIN-E11", "CheckDate", "PASS"},
			{"ACT-E11", "", ""},
			{"INS-E11", "", ""},
			},//e111
		new String[][]{
			{"EXP-TYP", "CheckTypeExperimentation", "PASS"},
			{"FRM-DAT", "CheckDate", "PASS"},
			{"RGE-ART", "CheckIsNumeric", "PASS"},
			{"VAL-DEB", "CheckDate", "PASS"},
			{"VAL-FIN", "CheckDate", "PASS"},
			{"ASS-ACT", "CheckIsAlphabetic", "PASS"}
		},//e112
		new String[][]{},  // 33
		new String[][]{},  // 34
		new String[][]{},  // 35
		new String[][]{},  // 36
		new String[][]{},  // 37
		new String[][]{},  // 38
		new String[][]{},  // 39
		new String[][]{},  // 40
		new String[][]{},  // 41
		new String[][]{},  // 42
		new String[][]{},  // 43
		new String[][]{},  // 44
		new String[][]{},  // 45
		new String[][]{},  // 46
		new String[][]{},  // 47
		new String[][]{},  // 48
		new String[][]{},  // 49
		new String[][]{},  // 50
		new String[][]{
			{"CardType", "", ""},
			{"Mapping", "", ""},
		},//mapping
		new String[][]{
			{"Origine", "", ""},
			{"NumeroSerie", "", ""},
			{"Indicateur", "", ""},
			{"Date", "", ""}
		}, //signature_OP
		new String[][]{
			{"FDV-CRT", "CheckDateIfSet", "PASS"},
			{"RUF", "", ""},
			{"RUF", "", ""}
		},  //admin_carte
	};
}
