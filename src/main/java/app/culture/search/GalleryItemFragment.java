/*
 * One page of an image gallery. The row index travels in the arguments, while newInstance sets the
 * data set directly on a field. loadImage reads that row's IMAPATH field and shows either a
 * drawable resource id or an image file loaded with Glide. Tapping the info icon opens an
 * InfoDialog holding a map fragment and the image file, then centres the map on the file's
 * latitude and longitude with a marker. Tapping the image asks an Act_Picture host to show its
 * dialog 0.
 */
package app.culture.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import app.progress.InfoDialog;

import app.util.ImageFile;

import dataset.ClientDataSet;
import dataset.DataField;
import dataset.FieldDef;
import dataset.Record;

import fr.ralrevex.android.hm1.Act_Picture;
import fr.ralrevex.android.hm1.R;

import java.io.File;

/**
 * Single gallery image with an info action showing its location on a map.
 */
public class GalleryItemFragment extends Fragment implements OnClickListener {

	/**
	 * Data set shown by the pager; this page reads its own row, kept in the arguments, on each
	 * loadImage, so a refresh shows the row's current image.
	 */
	private ClientDataSet _mapRecord = null;	 
	private static final String ARG_ROW = "ROW";
	private ImageView imageGallery;
	private ImageView imageInfo;
	private SupportMapFragment mapFragment;

	public GalleryItemFragment() {
	}
	
	/**
	 * Only the row index goes into the arguments bundle; the data set reference is kept in the
	 * field alone.
	 */
	public static GalleryItemFragment newInstance(ClientDataSet mapRecord, int row) {
		GalleryItemFragment fragment = new GalleryItemFragment();		
		fragment._mapRecord = mapRecord;
		Bundle args = new Bundle();
		args.putInt(ARG_ROW, row);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ImgActionInfo){
			// The path is read again on every tap, so the dialog follows the row's current value.
			String imapath = _mapRecord.getRow(getArguments().getInt(ARG_ROW)).getField("IMAPATH").getDisplayText();
			 
			// A new map fragment is created on each tap and given to the InfoDialog before it is
			// shown. The camera is set only once the map is ready, in the async callback.
			mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().mapType(1));

			FragmentManager fm = getActivity().getSupportFragmentManager();
			ImageFile imageFile = new ImageFile(new File(imapath));
			InfoDialog infoContainer = InfoDialog.getInstance();
			infoContainer.setContent(mapFragment, imageFile);
			infoContainer.show(fm, "");

			mapFragment.getMapAsync(googleMap -> {
				LatLng latLng = new LatLng(imageFile.getLatitude(), imageFile.getLongitude());

				// Controlling smooth-zoom
				googleMap.animateCamera(
						CameraUpdateFactory.zoomTo(10.0F),
						2000,
						null);

				// This call leaves the map centred on the image location at zoom 17, where the
				// marker is then added.
				googleMap.moveCamera(
						CameraUpdateFactory.newLatLngZoom(latLng, 17.0F)
				);
				// Adding the center marker
				googleMap.addMarker(new MarkerOptions()
						.position(latLng));
			});
		}else{
			// Reached for every other view with this listener, which here is only the gallery
			// image; hosts that are not Act_Picture ignore the tap.
			if (getActivity() instanceof Act_Picture){
				final Act_Picture act = (Act_Picture) getActivity();
				act.showDialog(0);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = (RelativeLayout)inflater.inflate(R.layout.rowlv_gallery, container, false);
		this.imageGallery = rootView.findViewById(R.id.ImgGallery);
		this.imageInfo = rootView.findViewById(R.id.ImgActionInfo);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		GalleryItemFragment.this.loadImage();
	}
	
	public void loadImage() {

		// Both listeners are attached before the row lookup, so they are set even when the page
		// shows no image.
		this.imageGallery.setOnClickListener(this);
		this.imageInfo.setOnClickListener(this);
		// lire le champ des chemin d'image dans la ligne de cette page
		// charger l'image qui a pour chemin le champ
		// A page the system recreated has no data set and stays empty.
		Record row = (_mapRecord == null) ? null : _mapRecord.getRow(getArguments().getInt(ARG_ROW));
		if (row == null) {
			return;
		}
		DataField field = row.getField("IMAPATH");

		// An integer IMAPATH is taken as a drawable resource id; a field of any other type is
		// taken as a file path.
		if (field.getDefinition().type == FieldDef.FieldType.dtfInteger){
			imageGallery.setImageResource(field.getInt());
		}else{
			final String pathName = field.getDisplayText();

			final File imgFile = new File(pathName);
			// The file's last-modified time is the Glide cache signature, so a file rewritten at
			// the same path is reloaded rather than served from cache. A missing file gives 0 as
			// its signature.
			Glide.with(getActivity()).load(imgFile)
				.apply(new RequestOptions().signature(new ObjectKey(imgFile.lastModified()))
				)
				.into(imageGallery);
		}
	}
}
