create table oa_overtime
(
id int identity not null,
user_id int null,
forwhat varchar(1000) null,
starttime datetime null,
endtime datetime null,
ontime datetime null,
offtime datetime null,
isover int null,
state int null,
leaderid int null,
primary key (id)
)
