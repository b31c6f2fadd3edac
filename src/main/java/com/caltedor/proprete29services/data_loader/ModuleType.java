/*
 * Lists the module kinds, each with the numeric code matched against the server's ModuleID and a
 * label. ImageDownloadTask uses the label as the preferences key for the last update time. The
 * lowercased constant name is the image file name.
 */
package com.caltedor.proprete29services.data_loader;

public enum ModuleType {
	
	
	ACCUEIL(0, "Accueil"),
	FLYER(1, "Flyer"),
	PRODUITS(2, "Produits"),
	PANIER(3, "Panier"),
	PHOTOS(4, "Photos"),
	VIDEOS(5, "Videos"),
	ENSEIGNES(6,"Enseignes"),
	ACTUALITES(7, "Actualites"),
	LIVRE_DE_OR(8,"Livre d'or"),
	RESERVATION(9,"Reservation"),
	INFORMATIONS(10,"Informations"),
	TEXTE(11,"Texte"),
	QUIZZ(12,"Quizz"),
	ACTIVER_CALCUL_POIDS(13,"Activer le calcul du poids id\ufffdal"),
	ACTIVER_CALCUL_TAILLE(14,"Activer le calcul du m2"),
	ACTIVER_CALCUL_POURBOIRE(15,"Activer le calcul de pourboire"),
	TEXTES_FORMATE(16,"Textes Formate"), // 16
	COMPTE_CLIENT(17,"Compte Client"); //17
	
	int code;
	String label;
	
	
	private ModuleType (int code, String label) {
		this.code = code;
		this.label = label;
	}
	
	public int getCode(){
		return this.code;
	}
	
	public String getLabel(){
		return this.label;
	}
	
	@Override
	public String toString() {
		return this.label;
	}
	
	/**
	 * Scans values() in order and returns null when no constant has the code.
	 */
	public static ModuleType getByCode(int code){

		for (ModuleType type : ModuleType.values()) {
			if(type.getCode() == code) return type;
		}
		
		return null;
	}
	
	/**
	 * For example LIVRE_DE_OR gives "livre_de_or.png"; GetUpdatesTask and ImageDownloadTask rely
	 * on this name for the temp file prefix and the saved image.
	 */
	public String getFileName(){
		return this.name().toLowerCase() + ".png"; 
	}
	

}
