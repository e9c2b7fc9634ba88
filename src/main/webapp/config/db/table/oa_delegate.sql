create table oa_delegate
(
id int identity not null,
guid varchar(50) null,
workid int null,
flowid int null,
nodeguid varchar(50) null,
nodeguid_to varchar(50) null,
process_guid_to varchar(50) null,
userid_from int null,
userid_to int null,
userid_assess int null,
owner_id int null,
type_ int null,
state int null,
startdate varchar(20) null,
enddate varchar(20) null,
primary key (id)
)
