create table oa_mywork_postil
(
id int identity not null,
workid int null,
flowid int null,
nodeguid varchar(50) null,
process_guid varchar(50) null,
userid_from int null,
executorid int null,
state int null,
content text null,
commitdate varchar(30) null,
processdate varchar(30) null,
primary key (id)
)
