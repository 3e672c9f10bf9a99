/*
 * Reads the original capture time from a JPEG's EXIF data and writes a device Location into the
 * JPEG's EXIF GPS directory without re-encoding the image. appendGeoTag loads the existing EXIF
 * into a TiffOutputSet, or starts an empty one. It fills the GPS directory through the Directory
 * helper, using the private converters to turn coordinates, altitude and bearing into rationals.
 * It then writes the image with the new EXIF into a temporary file beside the source and swaps
 * that file in. Errors from the metadata library and the file steps are logged and returned as
 * false or 0 rather than thrown.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.location.Location;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldType;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class GeoTagUtil {
    private static final String TAG = GeoTagUtil.class.getSimpleName();

    /**
     * Pairs the output set, whose byte order encodes numeric values, with the single directory
     * that set() writes into; appendGeoTag wraps the GPS directory in it.
     */
    private static class Directory {
        private TiffOutputSet mOutputSet;
        private TiffOutputDirectory mDirectory;

        Directory(TiffOutputSet outputSet, TiffOutputDirectory directory) {
            mOutputSet = outputSet;
            mDirectory = directory;
        }

        <T> void set(TagInfo tagInfo, T value) throws ImageWriteException {
            try {
                // Built here rather than with TiffOutputField.create, which refuses single values
                // for tags of variable length and counts an ASCII value as one character.
                TiffOutputField field = null;
                // The tag's first listed field type encodes numbers, so a RationalNumber[] of
                // three entries becomes a field of count 3 of that type, while a single Byte or
                // RationalNumber gives count 1.
                FieldType type = tagInfo.dataTypes[0];
                // Values of any type not matched below reach the bare return and leave the
                // directory unchanged.
                if (value instanceof Number)
                    field = new TiffOutputField(tagInfo.tag, tagInfo, type, 1,
                            type.writeData(value, mOutputSet.byteOrder));
                else if (value instanceof Number[])
                    field = new TiffOutputField(tagInfo.tag, tagInfo, type, ((Number[]) value).length,
                            type.writeData(value, mOutputSet.byteOrder));
                else if (value instanceof byte[])
                    field = new TiffOutputField(tagInfo.tag, tagInfo, type, ((byte[]) value).length,
                            (byte[]) value);
                else if (value instanceof String) {
                    // A String is written NUL-terminated and its count includes the terminator, so
                    // "N" becomes two bytes with count 2. The field type is always ASCII, whatever
                    // types the tag lists.
                    byte[] ascii = (value + "\0").getBytes(StandardCharsets.US_ASCII);
                    field = new TiffOutputField(tagInfo.tag, tagInfo, TiffFieldTypeConstants.FIELD_TYPE_ASCII,
                            ascii.length, ascii);
                } else
                    return;
                // Removing first makes a repeated call, or a tag already present in the image's
                // GPS data, replace the old field instead of adding a second field with the same
                // tag.
                mDirectory.removeField(tagInfo);
                mDirectory.add(field);
            } catch (ImageWriteException e) {
                // Logs which tag failed, then rethrows so that appendGeoTag's catch stops setting
                // further tags and returns false.
                Log.e(TAG, "Directory.set(" + tagInfo.name + ") failed. " + e);
                throw e;
            }
        }
    }

    /**
     * Reads the EXIF original date/time of a jpeg image as seconds (interpreted as GMT).
     */
    public static long getDateTimeOriginal(String path) {
        // 0 is returned whenever the image has no JPEG metadata, has no original date/time tag, or
        // reading or parsing throws; only a null path escapes as an exception.
        long ret = 0;
        if (path == null) {
            throw new InvalidParameterException("File path is null");
        }
        try {
            final File file = new File(path);
            IImageMetadata metadata = Sanselan.getMetadata(file);
            if (metadata instanceof JpegImageMetadata) {
                JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
                TiffField field = jpegMetadata.findEXIFValue(ExifTagConstants
                        .EXIF_TAG_DATE_TIME_ORIGINAL);
                if (field != null) {
                    String dateTime = field.getStringValue();
                    SimpleDateFormat inputformat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    // The EXIF text carries no zone, so it is parsed as GMT; the millisecond epoch
                    // value is then divided by 1000, dropping any fraction.
                    inputformat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date date = inputformat.parse(dateTime);
                    ret = date.getTime() / 1000;
                    Log.v(TAG, "Date time original: \"" + dateTime + "\" => long: " + ret);
                } else {
                    Log.w(TAG, "\"" + file.getName() + "\" has no EXIF_TAG_DATE_TIME_ORIGINAL");
                }
            } else {
                Log.w(TAG, "\"" + file.getName() + "\" has no JpegImageMetadata");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught in getDateTimeOriginal: " + e);
        }
        return ret;
    }

    /**
     * Append geo tag to a jpeg image using ExifRewriter (for lossless writing Exif to a jpeg
     * image).
     *
     * @param path     target image file path to append geo data to
     * @param location location data used to append
     * @return true:append success, false:append failed
     */
    public static boolean appendGeoTag(String path, Location location) {
        // new File(null) throws NullPointerException here, outside every try block of this method.
        File srcFile = new File(path);
        File tmpFile = null;
        FileOutputStream tmpOut = null;
        BufferedOutputStream tmpOutBuf = null;

        // read original Tiff image metadata
        TiffImageMetadata tiffMetadata;
        try {
            // Metadata that is not JPEG metadata makes this cast throw ClassCastException, which
            // is caught as a failure. Null metadata leads to a fresh, empty output set.
            JpegImageMetadata jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(srcFile);
            tiffMetadata = (jpegMetadata != null) ? jpegMetadata.getExif() : null;
        } catch (Exception e) {
            Log.e(TAG, "Sanselan.getMetadata failed. " + e);
            return false;
        }

        // get output set from original Tiff metadata, or create a new one if
        // there is no original Tiff metadata
        TiffOutputSet outputSet;
        try {
            outputSet = (tiffMetadata != null) ? tiffMetadata.getOutputSet() : new TiffOutputSet();
        } catch (Exception e) {
            Log.e(TAG, "tiffMetadata.getOutputSet failed. " + e);
            return false;
        }

        // try to add geo tag to output set
        TiffOutputDirectory gpsDirectory;
        try {
            // Reuses the GPS directory from the existing EXIF when one is present, so GPS tags not
            // set below keep their old values.
            gpsDirectory = outputSet.getOrCreateGPSDirectory();
        } catch (Exception e) {
            Log.e(TAG, "outputSet.getOrCreateGPSDirectory failed. " + e);
            return false;
        }
        Directory dir = new Directory(outputSet, gpsDirectory);
        try {
            // equivalent to GPS version ID: 2.2.0.0
            dir.set(TiffConstants.GPS_TAG_GPS_VERSION_ID, new byte[]{0x02, 0x02, 0x00, 0x00});
            // latitude reference
            double latitude = location.getLatitude();
            // Latitude and longitude are stored as a hemisphere letter plus a non-negative
            // magnitude; for example, -33.9 gives "S" and 33.9 degrees.
            dir.set(TiffConstants.GPS_TAG_GPS_LATITUDE_REF, (latitude >= 0) ? "N" : "S");
            // latitude
            dir.set(TiffConstants.GPS_TAG_GPS_LATITUDE, degreesToDMSRational(Math
                    .abs(latitude)));
            // longitude reference
            double longitude = location.getLongitude();
            dir.set(TiffConstants.GPS_TAG_GPS_LONGITUDE_REF, (longitude >= 0) ? "E" : "W");
            // longitude
            dir.set(TiffConstants.GPS_TAG_GPS_LONGITUDE, degreesToDMSRational(Math
                    .abs(longitude)));
            // altitude
            if (location.hasAltitude()) {
                double altitude = location.getAltitude();
                // reference for altitude
                dir.set(TiffConstants.GPS_TAG_GPS_ALTITUDE_REF, (byte) ((altitude >= 0) ? 0 : 1));
                dir.set(TiffConstants.GPS_TAG_GPS_ALTITUDE, meterToRational(Math
                        .abs(altitude)));
            }
            long time = location.getTime();
            Calendar gc = Calendar.getInstance();
            // UTC is fixed so the stamps do not depend on the device zone. The date and the time
            // are read from the same calendar, so they describe the same instant.
            gc.setTimeZone(TimeZone.getTimeZone("UTC"));
            gc.setTimeInMillis(time);
            int year = gc.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so month + 1 is used when the date stamp is formatted
            // as yyyy:MM:dd at the end.
            int month = gc.get(Calendar.MONTH);
            int day = gc.get(Calendar.DAY_OF_MONTH);
            // time stamp
            int hour = gc.get(Calendar.HOUR_OF_DAY);
            int minute = gc.get(Calendar.MINUTE);
            // Seconds and milliseconds combine into thousandths of a second; for example, 7 s and
            // 250 ms give 7250/1000.
            int decisecond = gc.get(Calendar.SECOND) * 1000 + gc.get(Calendar.MILLISECOND);
            dir.set(TiffConstants.GPS_TAG_GPS_TIME_STAMP, new RationalNumber[]{
                    new RationalNumber(hour, 1),
                    new RationalNumber(minute, 1),
                    new RationalNumber(decisecond, 1000)});
            // speed
            if (location.hasSpeed()) {
                float speed = location.getSpeed();
                dir.set(TiffConstants.GPS_TAG_GPS_SPEED_REF, "K"); // km/h
                // m/s to metres per hour over 1000, i.e. km/h, e.g. 12.5 m/s becomes 45000/1000.
                dir.set(TiffConstants.GPS_TAG_GPS_SPEED, new RationalNumber((int) (speed * 3600),
                        1000));
            }
            // bearing
            if (location.hasBearing()) {
                float bearing = location.getBearing();
                // Folds 360 into 0, which is the same direction, so the written track stays below
                // 360.
                if (bearing == 360) {
                    bearing = 0;
                }
                dir.set(TiffConstants.GPS_TAG_GPS_TRACK_REF, "T");
                dir.set(TiffConstants.GPS_TAG_GPS_TRACK, degreeToRational(bearing));
            }
            // constant
            dir.set(TiffConstants.GPS_TAG_GPS_MAP_DATUM, "WGS-84");
            // date stamp
            dir.set(TiffConstants.GPS_TAG_GPS_DATE_STAMP,
                    String.format("%04d:%02d:%02d", year, month + 1, day));
        } catch (Exception e) {
            // A failure while setting any tag, including a null location, abandons the write
            // before any temporary file exists. Directory.set has already logged
            // ImageWriteExceptions.
            return false;
        }

        // create temp file for output
        try {
            // The temp file is created in the source's own directory, with a name that starts with
            // the source file name, so the later rename stays within that directory.
            tmpFile = File.createTempFile(srcFile.getName(), null, srcFile.getParentFile());
        } catch (Exception e) {
            Log.e(TAG, "File.createTempFile failed. " + e);
            return false;
        } finally {
            // The write and the swap run in this finally block, after createTempFile. When
            // createTempFile has failed, tmpFile is still null, and this return gives the same
            // false as the catch.
            try {
                // return now if we failed to create a temp file
                if (tmpFile == null) {
                    return false;
                }
                // open temp file for writting
                tmpOut = new FileOutputStream(tmpFile);
                tmpOutBuf = new BufferedOutputStream(tmpOut);
                try {
                    // Copies the image data unchanged while replacing its EXIF with outputSet, and
                    // writes the result into the temp file.
                    new ExifRewriter().updateExifMetadataLossless(srcFile, tmpOutBuf,
                            outputSet);
                    // Replaces the source by deleting it and renaming the temp file onto its path;
                    // true is returned only when both steps succeed.
                    if (!srcFile.delete()) {
                        Log.e(TAG, "srcFile.delete failed. " + srcFile);
                    } else if (!tmpFile.renameTo(srcFile)) {
                        Log.e(TAG, "tmpFile.renameTo(srcFile) failed. " + tmpFile + ", "
                                + srcFile);
                    } else {
                        // successfully overwritten srcFile with tmpFile, nothing left to delete
                        tmpFile = null;
                        return true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "ExifRewriter.updateExifMetadataLossless failed. " + e);
                }
            } catch (Exception e) {
                Log.e(TAG, "new FileOutputStream(" + tmpFile + ") failed. " + e);
            } finally {
                // Runs on every path through the write step. tmpFile is non-null here unless the
                // swap succeeded, so any temp file left behind is deleted.
                CloseableUtil.close(tmpOutBuf);
                if (tmpFile != null) {
                    if (!tmpFile.delete()) {
                        Log.e(TAG, "tmpFile.delete failed. " + tmpFile);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Splits non-negative decimal degrees into whole degrees, whole minutes and seconds over 2^24.
     * For example, 35.6895 gives 35/1, 41/1 and about 22.2 s, written as about 372454195/16777216.
     * The seconds stay below 60, so the numerator stays under 60 * 2^24 and fits in an int.
     */
    private static RationalNumber[] degreesToDMSRational(double coord) {
        int deg = (int) Math.floor(coord);
        int min = (int) Math.floor((coord - deg) * 60);
        double sec = (coord - ((double) deg + ((double) min / 60))) * 3600;
        return new RationalNumber[]{
                new RationalNumber(deg, 1),
                new RationalNumber(min, 1),
                new RationalNumber((int) (sec * (1 << 24)), 1 << 24)
        };
    }

    private static String degreesToDMSRationalString(double coord) {
        int deg = (int) Math.floor(coord);
        int min = (int) Math.floor((coord - deg) * 60);
        double sec = (coord - ((double) deg + ((double) min / 60))) * 3600;
        return deg + "/1," + min + "/1," + (int) (sec * (1 << 24)) + "/" + (1 << 24);
    }

    /**
     * Truncates to whole millimetres; for example, 123.4567 m becomes 123456/1000.
     */
    private static RationalNumber meterToRational(double meter) {
        return new RationalNumber((int) (meter * 1000), 1000);
    }

    private static String meterToRationalString(double meter) {
        return (int) (meter * 1000) + "/1000";
    }

    /**
     * Truncates to 1/4096 of a degree; for example, 90.5 becomes 370688/4096.
     */
    private static RationalNumber degreeToRational(double degree) {
        return new RationalNumber((int) (degree * (1 << 12)), 1 << 12);
    }

    private static String degreeToRationalString(double degree) {
        return (int) (degree * (1 << 12)) + "/" + (1 << 12);
    }
}
