/*
 * Builds a tally dialog from two adapters: the grid shows the fixed values 1 to columnCount, and
 * the list shows the readings collected so far. A grid tap appends a value and notifies the list
 * adapter, whose observer redraws the summary line with the count, unitsPerLot and the running
 * average. Cancel closes without touching target, while Valider writes the formatted average only
 * when at least one reading exists.
 */
package app.culture2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.culture.search.CultureSearchFragment;
import app.grid.SurveyAnswerAdapter;

import fr.ralrevex.android.hm1.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Survey of the quantity per unit: each tap on a value of the grid (1 to columnCount, columns of
 * columnWidth pixels) adds a reading to the list; validating writes the readings' average into
 * the target field.
 */
public class SondageDialog extends Dialog {

    private final EditText target;
    private final CultureSearchFragment.ScreenType screenType;
    private final Float unitsPerLot;
    /**
     * Readings as Integer objects, in tap order and with repeats. The same list object backs
     * SurveyAnswerAdapter, so it is changed in place and never replaced.
     */
    private final ArrayList answers = new ArrayList();
    private TextView averageView;

    public SondageDialog(Context context, EditText target, int columnCount, int columnWidth,
                         CultureSearchFragment.ScreenType screenType, Float unitsPerLot) {
        super(context);
        this.target = target;
        this.screenType = screenType;
        this.unitsPerLot = unitsPerLot;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sondage);

        ArrayList values = new ArrayList();
        // With columnCount 5 the grid offers 1, 2, 3, 4 and 5; a count of 0 or less leaves the
        // grid empty, so no reading can be added.
        for (int i = 1; i <= columnCount; i++) {
            values.add(i);
        }
        GridView grid = findViewById(R.id.Gv_Sondage_Valeurs);
        grid.setColumnWidth(columnWidth);
        // AUTO_FIT lets the grid fit as many columnWidth-wide columns as its width allows, instead
        // of a fixed count.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setAdapter(new ArrayAdapter(context, R.layout.rowlv_grid_sondage, values));

        final SurveyAnswerAdapter answerAdapter = new SurveyAnswerAdapter(context, answers);
        ((ListView) findViewById(R.id.Lv_Sondage_Reponses)).setAdapter(answerAdapter);
        // Every notifyDataSetChanged on the answer adapter lands here, so the summary follows each
        // tap without the click listener updating it.
        answerAdapter.registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                showAverage();
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes values, so tapping the third cell adds 3.
            answers.add(values.get(position));
            answerAdapter.notifyDataSetChanged();
        });

        averageView = findViewById(R.id.Tv_Sondage_Moyenne);
        // Fills the summary before any tap, with zero readings and an average of 0.
        showAverage();

        findViewById(R.id.Dialog_Btn_Annuler).setOnClickListener(v -> dismiss());
        findViewById(R.id.Dialog_Btn_Valider).setOnClickListener(v -> {
            // No reading leaves the field as it is.
            if (!answers.isEmpty()) {
                target.setText(format(average()));
            }
            dismiss();
        });
    }

    private float average() {
        float sum = 0;
        for (Object answer : answers) {
            sum += ((Integer) answer);
        }
        // An empty list returns 0 rather than dividing 0 by 0, which would give NaN; readings 2, 3
        // and 3 give 8 / 3, about 2.667.
        return answers.isEmpty() ? 0 : sum / answers.size();
    }

    private static String format(float value) {
        // Whole values print without decimals, so 4.0 gives "4"; others print two decimals with a
        // dot under Locale.US, so 2.667 gives "2.67".
        return value == Math.round(value) ? String.valueOf(Math.round(value))
                : String.format(Locale.US, "%.2f", value);
    }

    private void showAverage() {
        // A null unitsPerLot shows as 0; the string takes the reading count, unitsPerLot and the
        // average, in that order.
        averageView.setText(getContext().getString(R.string.Sondage_Moyenne, answers.size(),
                format(unitsPerLot == null ? 0 : unitsPerLot), format(average())));
    }
}
