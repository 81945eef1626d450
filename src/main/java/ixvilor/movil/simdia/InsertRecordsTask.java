package ixvilor.movil.simdia;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

//Background Async Task that uploads the pending records
	class InsertRecordsTask extends AsyncTask<Cursor, Integer, String> {
		int maxProgress;
		Cursor cursor;
		ProgressDialog progressDialog;
		final SubirDatos owner;

		/**
		 * The progress maximum is the count of status-2 rows taken when the task is built. Rows
		 * added after that are not counted. Each run counts its own uploads from 0.
		 */
		InsertRecordsTask(SubirDatos owner) {
			super();
			this.owner = owner;
			owner.counter = 0;
			maxProgress = owner.countByStatus(2);
		}

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(owner);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(maxProgress);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * Sends every row of the cursor to the server
		 * */
		@Override
		protected String doInBackground(Cursor... args) {
			try {
				cursor = args[0];
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The cursor must already be on its first row. An empty cursor throws on the first
				// read, and the outer catch ends the loop.
				do {
					// handle each row, sending only its own fields
					params.clear();
					for (int i = 0; i < owner.columnNames.length; i++) {
						// Each column is read according to its declared type in columnTypes.
						// Unknown types fall back to getString.
						if (owner.columnTypes[i].toUpperCase().equals("INTEGER")
								|| owner.columnTypes[i].toUpperCase().equals(
										"INT")) {
							owner.columnValues[i] = ""
									+ cursor.getLong(i);
						} else if (owner.columnTypes[i].toUpperCase().equals(
								"TEXT")) {
							owner.columnValues[i] = ""
									+ cursor.getString(i);
						} else if (owner.columnTypes[i].toUpperCase().equals(
								"REAL")) {
							owner.columnValues[i] = ""
									+ cursor.getFloat(i);
						} else {
							owner.columnValues[i] = ""
									+ cursor.getString(i);
						}
					}
					for (int i = 0; i < owner.columnNames.length; i++) {
						String colTag = owner.columnNames[i];
						String value = owner.columnValues[i];
						params.add(new BasicNameValuePair(colTag, value));
					}
					try {
						// If no column is named "id", indexOf gives -1 and the lookup throws. The
						// catch below then marks the row as status 2.
						params.add(new BasicNameValuePair("id_bd_cel", ""
								+ owner.columnValues[Arrays.asList(
										owner.columnNames).indexOf("id")]));

						owner.jsonData = null;

						// Without network the row is left untouched and no progress is published.
						if (owner.helper.isNetworkAvailable()) {
							try {
								owner.jsonData = owner.helper
										.getJsonFromUrl(
												"http://server.example/android.php/simdia/guardaRegistro",
												params);
								// check for success tag
								if (owner.jsonData != null) {

									// A row counts as uploaded only when success is 1 and msg is
									// exactly "Insertado". Any other reply leaves its status
									// unchanged.
									if (owner.jsonData.has("success")
											&& !owner.jsonData
													.isNull("success")
											&& owner.jsonData
													.getInt("success") == 1
											&& owner.jsonData.has("msg")
											&& !owner.jsonData
													.isNull("msg")
											&& owner.jsonData
													.getString("msg")
													.compareTo(
															"Insertado") == 0) {

										List<NameValuePair> values = new ArrayList<NameValuePair>();
										values.add(new BasicNameValuePair(
												"status",
												"1"));
										// update the status on local
										if (owner.dbHelper.updateCapture((int) cursor.getLong(0),
												values)) {
											// then
											// publish
											// result
											publishProgress(1);
											// counter is only incremented here, and onPostExecute
											// reports its value for this run.
											owner.counter++;
											values.clear();
										}

										
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								List<NameValuePair> values = new ArrayList<NameValuePair>();
								values.add(new BasicNameValuePair("status",
										"2"));
								if (owner.dbHelper.updateCapture((int) cursor.getLong(0),
										values)) {
									// show the error message
									owner.helper
											.showToast(owner.getString(R.string.msg_error_insertar));
									values.clear();
									progressDialog.dismiss();
								}
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						List<NameValuePair> values = new ArrayList<NameValuePair>();
						values.add(new BasicNameValuePair("status",
								"2"));
						if (owner.dbHelper.updateCapture((int) cursor.getLong(0),
								values)) {
							// show the error message
							owner.helper
									.showToast(owner.getString(R.string.msg_error_insertar));
							progressDialog.dismiss();
						}

					}

				} while (cursor.moveToNext());
				progressDialog.dismiss();
				if (!cursor.isClosed())
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			owner.helper.showToast(owner.counter + " Registros insertados correctamente");
			// update pending count
			owner.pendingCount = owner.countByStatus(2);
			owner.showPendingCount();
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.incrementProgressBy(values[0]);
			super.onProgressUpdate(values);
		}
	}
