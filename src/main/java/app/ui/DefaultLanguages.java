/*
 * Builds the fixed list of selectable languages. Each entry pairs a flag drawable with a Locale
 * and is appended to the langList inherited from LanguagesBase, and the first entry starts out
 * selected. Adapters address entries by list position, and selectedItem is an index into this
 * list, so the order of the calls below fixes which index each language gets.
 */
package app.ui;

import android.os.Build;

import com.medio.myutilities.LanguagesBase;

import java.util.Locale;

public class DefaultLanguages extends LanguagesBase {

	public DefaultLanguages(){
        // English (GB) is index 0, the entry that selectedItem picks below.
        langList.add(new language(R.drawable.flag_gb, new Locale("en", "GB") ));
        langList.add(new language(R.drawable.flag_pl, new Locale("pl", "PL") ));
        langList.add(new language(R.drawable.flag_de, new Locale("de", "DE") ));
        langList.add(new language(R.drawable.flag_br, new Locale("pt", "BR") ));
        langList.add(new language(R.drawable.flag_ru, new Locale("ru", "RU") ));
        langList.add(new language(R.drawable.flag_it, new Locale("it", "IT") ));
        langList.add(new language(R.drawable.flag_es, new Locale("es", "ES") ));
        langList.add(new language(R.drawable.flag_hu, new Locale("hu", "HU") ));
        langList.add(new language(R.drawable.flag_in, new Locale("hi", "IN") ));
        langList.add(new language(R.drawable.flag_ar, new Locale("ar", "EG") ));
        langList.add(new language(R.drawable.flag_cn, new Locale("zh", "CN") ));
        langList.add(new language(R.drawable.flag_fr, new Locale("fr", "FR") ));
        langList.add(new language(R.drawable.flag_cz, new Locale("cs", "CZ") ));
        langList.add(new language(R.drawable.flag_sk, new Locale("sk", "SK") ));
        langList.add(new language(R.drawable.flag_jp, new Locale("ja", "JP") ));
        langList.add(new language(R.drawable.flag_se, new Locale("sv", "SE") ));
        langList.add(new language(R.drawable.flag_dk, new Locale("da", "DK") ));
        langList.add(new language(R.drawable.flag_bg, new Locale("bg", "BG") ));
        langList.add(new language(R.drawable.flag_gr, new Locale("el", "GR") ));
        langList.add(new language(R.drawable.flag_ro, new Locale("ro", "RO") ));
        langList.add(new language(R.drawable.flag_tr, new Locale("tr", "TR") ));
        langList.add(new language(R.drawable.flag_vn, new Locale("vi", "VN") ));
        langList.add(new language(R.drawable.flag_hr, new Locale("hr", "HR") ));
        langList.add(new language(R.drawable.flag_ir, new Locale("fa", "IR") ));
        langList.add(new language(R.drawable.flag_kr, new Locale("ko", "KR") ));
        // Indonesian uses the language code "in", and Hebrew further down uses "iw", both the
        // older ISO forms that Locale has long accepted.
        langList.add(new language(R.drawable.flag_id, new Locale("in", "ID") ));
        langList.add(new language(R.drawable.flag_nl, new Locale("nl", "NL") ));
        langList.add(new language(R.drawable.flag_no, new Locale("no", "NO") ));
        langList.add(new language(R.drawable.flag_fi, new Locale("fi", "FI") ));
        // Tagalog here and Filipino further down share the same flag drawable.
        langList.add(new language(R.drawable.flag_ph, new Locale("tl", "PH") ));
        langList.add(new language(R.drawable.flag_ua, new Locale("uk", "UA") ));
        langList.add(new language(R.drawable.flag_my, new Locale("ms", "MY") ));
		// The flag drawable here does not follow the country code pattern used by the other
		// entries.
		langList.add(new language(R.drawable.flag_sea, new Locale("bn", "BD") ));
		// Marathi, Tamil and Telugu reuse the flag that Hindi uses.
		langList.add(new language(R.drawable.flag_in, new Locale("mr", "IN") ));
		langList.add(new language(R.drawable.flag_in, new Locale("ta", "IN") ));
		langList.add(new language(R.drawable.flag_in, new Locale("te", "IN") ));
        // These two entries are added only on API 22 or later, so the indices of every later entry
        // depend on the device. The first 36 entries fill indices 0 to 35, so sr-RS lands at index
        // 38 on API 22 or later and at 36 below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            langList.add(new language(R.drawable.flag_ph, new Locale("fil", "PH") ));
            langList.add(new language(R.drawable.flag_in, new Locale("kn", "IN") ));
        }
		langList.add(new language(R.drawable.flag_rs, new Locale("sr", "RS") ));
		langList.add(new language(R.drawable.flag_si, new Locale("sl", "SI") ));
		langList.add(new language(R.drawable.flag_th, new Locale("th", "TH") ));
		langList.add(new language(R.drawable.flag_il, new Locale("iw", "IL") ));
		
		// Starts with the first list entry selected.
		selectedItem = 0;
	}
	
}
